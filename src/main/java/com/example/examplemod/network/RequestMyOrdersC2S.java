/*
 * An empty request answered with the sender's orders. The server gets them by UUID from the
 * MarketData of the sender's level, and SyncMyOrdersS2C keeps only the active ones before sending.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: asks for the player's own orders; the reply is SyncMyOrdersS2C.
 */
public class RequestMyOrdersC2S {

    public static void encode(RequestMyOrdersC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static RequestMyOrdersC2S decode(FriendlyByteBuf buf) {
        return new RequestMyOrdersC2S();
    }

    public static void handle(RequestMyOrdersC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A null sender ends the task, and nothing is sent.
            if (player == null) return;
            MarketData marketData = MarketData.get(player.m_284548_());
            // Inactive orders are dropped in the SyncMyOrdersS2C constructor, not here.
            NetworkHandler.sendToPlayer(player, new SyncMyOrdersS2C(marketData.getPlayerOrders(player.m_20148_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
