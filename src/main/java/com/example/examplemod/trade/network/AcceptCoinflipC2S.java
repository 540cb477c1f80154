/*
 * Empty client-to-server signal: its arrival alone tells the server that the sender accepts the
 * pending coin flip, so encode writes nothing and decode just builds a new instance.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the asked player approves the coin flip and gets to choose a side.
 */
public class AcceptCoinflipC2S {

    public AcceptCoinflipC2S() {
    }

    public static void encode(AcceptCoinflipC2S packet, FriendlyByteBuf buf) {
    }

    public static AcceptCoinflipC2S decode(FriendlyByteBuf buf) {
        return new AcceptCoinflipC2S();
    }

    public static void handle(AcceptCoinflipC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The call into TradeManager is queued onto the main server thread, and a null sender
        // turns the whole request into a no-op.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).acceptCoinflip(player);
        });
        ctx.get().setPacketHandled(true);
    }
}
