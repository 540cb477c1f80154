/*
 * Carries one trade chat line from the server to a client, where handle passes the sender name and
 * text to the client-side trade session cache on the game thread. The two strings travel name
 * first, then text.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.client.TradeSessionClientCache;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> both trade participants: one chat line. The sender name is the session's lister or
 * joiner name, which the screen compares to colour the line.
 */
public class TradeChatAppendS2C {

    private final String senderName;
    private final String message;

    public TradeChatAppendS2C(String senderName, String message) {
        this.senderName = senderName;
        this.message = message;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getMessage() {
        return message;
    }

    /**
     * decode reads the two strings back in this order with the same 64 and 256 arguments, so
     * changing one method alone breaks the packet.
     */
    public static void encode(TradeChatAppendS2C packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.senderName, 64);
        buf.m_130072_(packet.message, 256);
    }

    public static TradeChatAppendS2C decode(FriendlyByteBuf buf) {
        String senderName = buf.m_130136_(64);
        String message = buf.m_130136_(256);
        return new TradeChatAppendS2C(senderName, message);
    }

    public static void handle(TradeChatAppendS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // The work is queued onto the main thread, and DistExecutor runs handleClient only on the
        // physical client, so the client-only cache class is never touched on a dedicated server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(packet))
        );
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(TradeChatAppendS2C packet) {
        TradeSessionClientCache.addChatMessage(packet.senderName, packet.message);
    }
}
