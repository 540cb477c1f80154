/*
 * An empty request that makes the server take a snapshot of the market for the sender's level and
 * send it back as a browse sync. The snapshot is built inside the queued task, on the server
 * thread.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: asks for the active sell orders; the reply is SyncBrowseDataS2C.
 */
public class RequestBrowseDataC2S {

    public static void encode(RequestBrowseDataC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static RequestBrowseDataC2S decode(FriendlyByteBuf buf) {
        return new RequestBrowseDataC2S();
    }

    public static void handle(RequestBrowseDataC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // With no sender there is nobody to answer, so nothing is sent.
            if (player == null) return;
            // The SyncBrowseDataS2C constructor keeps only the sell orders that are active at this
            // moment.
            NetworkHandler.sendToPlayer(player, new SyncBrowseDataS2C(MarketData.get(player.m_284548_())));
        });
        ctx.get().setPacketHandled(true);
    }
}
