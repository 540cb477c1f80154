/*
 * Carries one boolean from client to server, where TradeManager.lock gets it with the sender on
 * the main thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: locks (true) or unlocks (false) the sender's offer.
 */
public class LockOfferC2S {

    private final boolean lock;

    public LockOfferC2S(boolean lock) {
        this.lock = lock;
    }

    public static void encode(LockOfferC2S packet, FriendlyByteBuf buf) {
        // Encode writes the flag and decode reads it back, so both directions carry the same
        // boolean.
        buf.writeBoolean(packet.lock);
    }

    public static LockOfferC2S decode(FriendlyByteBuf buf) {
        return new LockOfferC2S(buf.readBoolean());
    }

    public static void handle(LockOfferC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Locking and unlocking share this one path, and the flag picks which.
            TradeManager.get(player.m_284548_()).lock(player, packet.lock);
        });
        ctx.get().setPacketHandled(true);
    }
}
