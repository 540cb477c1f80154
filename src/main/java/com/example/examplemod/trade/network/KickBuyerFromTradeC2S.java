/*
 * Sends a session id from client to server, where TradeManager.kick gets the sender and that id on
 * the main thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the lister removes the buyer, who is refunded and banned from the listing for a while.
 */
public class KickBuyerFromTradeC2S {

    private final UUID sessionId;

    public KickBuyerFromTradeC2S(UUID sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * The session id is the packet's only field, written as one UUID and read back by decode.
     */
    public static void encode(KickBuyerFromTradeC2S packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.sessionId);
    }

    public static KickBuyerFromTradeC2S decode(FriendlyByteBuf buf) {
        return new KickBuyerFromTradeC2S(buf.m_130259_());
    }

    public static void handle(KickBuyerFromTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // This class checks nothing about the sender's role; the id and the sender go to kick
            // as they are.
            TradeManager.get(player.m_284548_()).kick(player, packet.sessionId);
        });
        ctx.get().setPacketHandled(true);
    }
}
