/*
 * An empty request that makes CreditsManager, for the sender's level, send the sender their
 * current balance.
 */
package com.example.examplemod.network;

import com.example.examplemod.CreditsManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: asks for the player's balance; the reply is SyncCreditsS2C.
 */
public class RequestCreditsC2S {

    public static void encode(RequestCreditsC2S packet, FriendlyByteBuf buf) {
        // Empty packet
    }

    public static RequestCreditsC2S decode(FriendlyByteBuf buf) {
        return new RequestCreditsC2S();
    }

    public static void handle(RequestCreditsC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The balance is read and sent from the server thread. A null sender ends the task with no
        // reply.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;
            CreditsManager.get(player.m_284548_()).syncToClient(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
