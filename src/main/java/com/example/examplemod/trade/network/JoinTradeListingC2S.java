/*
 * Handles the join on the server itself rather than through TradeManager: it looks the listing up
 * in TradeData, refuses a missing listing or the sender's own, asks TradeData to create a session,
 * then refreshes every player's listings and sends the new session to the joiner and, if online,
 * the lister.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the Trade tab's Join button. Same checks, messages and syncs as /jointrade.
 */
public class JoinTradeListingC2S {

    private final UUID listingId;

    public JoinTradeListingC2S(UUID listingId) {
        this.listingId = listingId;
    }

    public static void encode(JoinTradeListingC2S packet, FriendlyByteBuf buf) {
        buf.m_130077_(packet.listingId);
    }

    public static JoinTradeListingC2S decode(FriendlyByteBuf buf) {
        return new JoinTradeListingC2S(buf.m_130259_());
    }

    public static void handle(JoinTradeListingC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                return;
            }
            TradeData data = TradeData.get(player.m_284548_());
            TradeListing listing = data.getListing(packet.listingId);
            if (listing == null) {
                fail(player, "Trade not found or no longer available.");
                return;
            }
            // This check runs before createSession, so a self-join never creates a session.
            if (listing.getListerId().equals(player.m_20148_())) {
                fail(player, "You cannot join your own trade!");
                return;
            }
            // createSession signals refusal with null, which this code reports as the listing
            // being gone or already partnered.
            TradeSession session = data.createSession(listing, player.m_20148_(), player.m_7755_().getString());
            if (session == null) {
                fail(player, "Trade is no longer available or already has a partner.");
                return;
            }
            // Every player gets fresh listings, since each viewer's full flag depends on whether
            // the listing's session has a joiner.
            SyncTradeListingsS2C.broadcastToAll(player.m_284548_());
            SyncTradeSessionS2C.sendToPlayer(player, session);
            // The lister is looked up among online players by id; if the lister is offline, only
            // the joiner gets the session.
            ServerPlayer lister = player.m_20194_().m_6846_().m_11259_(listing.getListerId());
            if (lister != null) {
                SyncTradeSessionS2C.sendToPlayer(lister, session);
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Every refusal reaches only this player, styled red.
     */
    private static void fail(ServerPlayer player, String message) {
        player.m_213846_(Component.m_237113_(message).m_130940_(ChatFormatting.RED));
    }
}
