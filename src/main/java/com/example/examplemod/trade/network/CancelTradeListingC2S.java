/*
 * Sends one listing id from client to server, where TradeManager.cancelListing gets both the
 * sender and that id; encode writes the id as a UUID and decode reads it back from the same place.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeManager;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the lister cancels a listing; its session ends with refunds.
 */
public class CancelTradeListingC2S {

    private final UUID listingId;

    public CancelTradeListingC2S(UUID listingId) {
        this.listingId = listingId;
    }

    public static void encode(CancelTradeListingC2S packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.listingId);
    }

    public static CancelTradeListingC2S decode(FriendlyByteBuf buf) {
        return new CancelTradeListingC2S(buf.m_130259_());
    }

    public static void handle(CancelTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // Queued onto the main server thread; the packet carries only the id and no proof of
        // ownership, so the sender is passed along with it.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeManager.get(player.m_284548_()).cancelListing(player, packet.listingId);
        });
        ctx.get().setPacketHandled(true);
    }
}
