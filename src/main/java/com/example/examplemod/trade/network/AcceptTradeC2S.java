/*
 * Empty client-to-server signal whose arrival alone asks the server to run TradeManager.accept for
 * the sender; nothing is written or read, so decode returns a fresh instance.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the lister accepts with both offers locked; the offers are exchanged.
 */
public class AcceptTradeC2S {

    public AcceptTradeC2S() {
    }

    public static void encode(AcceptTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static AcceptTradeC2S decode(FriendlyByteBuf buf) {
        return new AcceptTradeC2S();
    }

    public static void handle(AcceptTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued so the manager runs on the main server thread; whether the accept goes ahead is
        // left to TradeManager.accept.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).accept(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
