/*
 * Carries one chat line typed by a trade participant to the server, where handle passes it, with
 * the sending player, to the TradeManager of that player's level. The text is written and read as
 * one string with the same 256 argument on both sides.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: one trade chat line, passed on to both participants.
 */
public class TradeChatSendC2S {

    private final String message;

    public TradeChatSendC2S(String message) {
        this.message = message;
    }

    public static void encode(TradeChatSendC2S packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.message, 256);
    }

    public static TradeChatSendC2S decode(FriendlyByteBuf buf) {
        return new TradeChatSendC2S(buf.m_130136_(256));
    }

    public static void handle(TradeChatSendC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet with no sending player is dropped silently, without a reply.
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).chat(player, packet.message);
        });
        ctx.get().setPacketHandled(true);
    }
}
