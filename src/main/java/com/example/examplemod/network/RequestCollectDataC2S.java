/*
 * An empty request answered with the sender's purchase records. The server finds them by the
 * sender's UUID in the PurchaseData of the sender's level and sends them back as a
 * SyncCollectDataS2C.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.PurchaseData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: asks for the player's purchase and sale records; the reply is
 * SyncCollectDataS2C.
 */
public class RequestCollectDataC2S {

    public static void encode(RequestCollectDataC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static RequestCollectDataC2S decode(FriendlyByteBuf buf) {
        return new RequestCollectDataC2S();
    }

    public static void handle(RequestCollectDataC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // PurchaseData is read inside the queued task, so the read happens on the server thread
        // and not the network thread.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            PurchaseData purchaseData = PurchaseData.get(player.m_284548_());
            // The client replaces its whole cached list with this reply, so the reply carries
            // every matching record rather than a change.
            NetworkHandler.sendToPlayer(player, new SyncCollectDataS2C(purchaseData, player.m_20148_()));
        });
        ctx.get().setPacketHandled(true);
    }
}
