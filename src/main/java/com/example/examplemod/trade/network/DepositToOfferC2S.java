/*
 * Carries a slot index, a count and a fromMarket flag from client to server, where
 * TradeManager.deposit gets them with the sender on the main thread.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: moves up to count items from a market-inventory slot into the sender's offer.
 */
public class DepositToOfferC2S {

    private final int slot;
    private final int count;
    private final boolean fromMarket;

    public DepositToOfferC2S(int slot, int count, boolean fromMarket) {
        this.slot = slot;
        this.count = count;
        this.fromMarket = fromMarket;
    }

    /**
     * Field order here (slot, then count, then flag) must match decode; slot and count go as
     * varints.
     */
    public static void encode(DepositToOfferC2S packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.slot);
        buf.m_130130_(packet.count);
        buf.writeBoolean(packet.fromMarket);
    }

    /**
     * The reads are in separate statements so their order is fixed to match encode.
     */
    public static DepositToOfferC2S decode(FriendlyByteBuf buf) {
        int slot = buf.m_130242_();
        int count = buf.m_130242_();
        boolean fromMarket = buf.readBoolean();
        return new DepositToOfferC2S(slot, count, fromMarket);
    }

    public static void handle(DepositToOfferC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            // Slot and count are passed on unchanged, with no range check in this class.
            TradeManager.get(player.m_284548_()).deposit(player, packet.slot, packet.count, packet.fromMarket);
        });
        ctx.get().setPacketHandled(true);
    }
}
