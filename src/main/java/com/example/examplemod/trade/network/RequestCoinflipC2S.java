/*
 * Empty client-to-server signal whose arrival alone asks the server to open a coin flip request
 * from the sender through TradeManager.requestCoinflip.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: with both offers locked, the sender asks the other side to settle by coin flip.
 */
public class RequestCoinflipC2S {

    public RequestCoinflipC2S() {
    }

    public static void encode(RequestCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static RequestCoinflipC2S decode(FriendlyByteBuf buf) {
        return new RequestCoinflipC2S();
    }

    public static void handle(RequestCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main server thread; the locked-offers condition is not checked in this
        // class, only passed on to the manager with the sender.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).requestCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
