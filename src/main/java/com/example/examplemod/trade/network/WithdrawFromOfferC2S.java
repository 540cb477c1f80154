/*
 * Carries a request to take one entry back out of the sender's trade offer. handle passes the
 * index to the TradeManager of the sender's level on the main thread, with no range check at this
 * point. encode and decode must keep using matching buffer calls for the single int.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: returns one entry of the sender's offer to their market inventory.
 */
public class WithdrawFromOfferC2S {

    private final int offerIndex;

    public WithdrawFromOfferC2S(int offerIndex) {
        this.offerIndex = offerIndex;
    }

    public static void encode(WithdrawFromOfferC2S packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.offerIndex);
    }

    public static WithdrawFromOfferC2S decode(FriendlyByteBuf buf) {
        return new WithdrawFromOfferC2S(buf.m_130242_());
    }

    public static void handle(WithdrawFromOfferC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // A packet without a sending player is ignored.
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).withdraw(player, packet.offerIndex);
        });
        ctx.get().setPacketHandled(true);
    }
}
