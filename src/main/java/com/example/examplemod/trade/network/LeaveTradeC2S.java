/*
 * Empty client-to-server signal that carries no data; its handler passes the sender to
 * TradeManager.leave.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the sender closed the trade screen.
 */
public class LeaveTradeC2S {

    public LeaveTradeC2S() {
    }

    public static void encode(LeaveTradeC2S packet, FriendlyByteBuf buf) {
    }

    public static LeaveTradeC2S decode(FriendlyByteBuf buf) {
        return new LeaveTradeC2S();
    }

    public static void handle(LeaveTradeC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued so the manager runs on the main server thread; with no sender, nothing happens.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).leave(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
