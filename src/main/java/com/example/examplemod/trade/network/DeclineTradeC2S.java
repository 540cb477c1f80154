/*
 * Empty client-to-server signal that hands its sender to TradeManager.decline; whether it came
 * from a click or from the clients' timer, the server sees the same packet.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the lister declines with both offers locked (also sent by clients after 60 s).
 */
public class DeclineTradeC2S {

    public DeclineTradeC2S() {
    }

    public static void encode(DeclineTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static DeclineTradeC2S decode(FriendlyByteBuf buf) {
        return new DeclineTradeC2S();
    }

    public static void handle(DeclineTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued so TradeManager runs on the main server thread; a null sender leaves the trade
        // untouched.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).decline(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
