/*
 * Empty client-to-server signal whose arrival alone means the sender refuses the pending coin
 * flip; encode writes nothing and decode builds a new instance.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the asked player refuses the coin flip.
 */
public class DeclineCoinflipC2S {

    public DeclineCoinflipC2S() {
    }

    public static void encode(DeclineCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static DeclineCoinflipC2S decode(FriendlyByteBuf buf) {
        return new DeclineCoinflipC2S();
    }

    public static void handle(DeclineCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main server thread, where TradeManager.declineCoinflip receives the
        // sender; a null sender drops the request without effect.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).declineCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
