/*
 * Builds, sends and applies the Trade tab's listing table. On the server, sendToPlayer walks every
 * listing in TradeData and turns each into a ListingEntry, with times worked out against one clock
 * reading, and broadcastToAll repeats that for each online player. The entries go on the wire in a
 * fixed field order, and on the client handle passes them to handleClient, which copies them into
 * TradeTab entries and hands the list to the tab.
 */
package com.example.examplemod.trade.network;

import com.example.examplemod.marketplace.gui.TradeTab;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server -> client: every open listing as one viewer sees it (the ban fields are per viewer), for the
 * Trade tab.
 */
public class SyncTradeListingsS2C {

    private final List<ListingEntry> listings;

    public SyncTradeListingsS2C(List<ListingEntry> listings) {
        this.listings = listings;
    }

    public List<ListingEntry> getListings() {
        return listings;
    }

    /** One packet per online player, since bans differ between viewers. */
    public static void broadcastToAll(ServerLevel level) {
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            sendToPlayer(player);
        }
    }

    public static void sendToPlayer(ServerPlayer player) {
        TradeData data = TradeData.get(player.m_284548_());
        // One clock reading is shared by every entry, so all remaining times in a packet are
        // measured from the same instant.
        long now = System.currentTimeMillis();
        UUID viewer = player.m_20148_();
        List<ListingEntry> entries = new ArrayList<>();
        for (TradeListing listing : data.getListings()) {
            // A listing's preparation session may be missing; below, that case counts as full, the
            // same as a session that already has a joiner.
            TradeSession session = data.getSession(listing.getPreparationSessionId());
            long banRemaining = listing.getBanRemainingMs(viewer, now);
            // Remaining time is clamped at zero: a listing that expired 2000 ms ago sends 0, and
            // one expiring 5000 ms from now sends 5000. isBanned is true only when banRemaining is
            // above zero, while banRemainingMs is sent as it came.
            entries.add(new ListingEntry(listing.getListingId(), listing.getListerId(), listing.getListerName(),
                    listing.getName(), listing.getDescription(), listing.getIconStack(),
                    Math.max(0, listing.getExpiresAt() - now),
                    session == null || session.getJoinerId() != null, banRemaining > 0, banRemaining));
        }
        NetworkHandler.sendToPlayer(player, new SyncTradeListingsS2C(entries));
    }

    /**
     * Each entry's fields are written in constructor order after a varint count, and decode must
     * read them in exactly this order.
     */
    public static void encode(SyncTradeListingsS2C packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.listings.size());
        for (ListingEntry e : packet.listings) {
            buf.m_130077_(e.listingId);
            buf.m_130077_(e.listerId);
            // The string limits (64, 64 and 256) must match the ones decode passes for the same
            // fields.
            buf.m_130072_(e.listerName, 64);
            buf.m_130072_(e.name, 64);
            buf.m_130072_(e.description, 256);
            buf.m_130055_(e.iconStack);
            buf.m_130103_(e.remainingTimeMs);
            buf.writeBoolean(e.isLocked);
            buf.writeBoolean(e.isBanned);
            buf.m_130103_(e.banRemainingMs);
        }
    }

    public static SyncTradeListingsS2C decode(FriendlyByteBuf buf) {
        int n = buf.m_130242_();
        List<ListingEntry> listings = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow the field
            // order that encode wrote.
            listings.add(new ListingEntry(buf.m_130259_(), buf.m_130259_(), buf.m_130136_(64), buf.m_130136_(64),
                    buf.m_130136_(256), buf.m_130267_(), buf.m_130258_(), buf.readBoolean(), buf.readBoolean(),
                    buf.m_130258_()));
        }
        return new SyncTradeListingsS2C(listings);
    }

    public static void handle(SyncTradeListingsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // DistExecutor runs handleClient only on the client side, so the TradeTab code is not
        // reached on a server.
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(packet))
        );
        ctx.get().setPacketHandled(true);
    }

    private static void handleClient(SyncTradeListingsS2C packet) {
        List<TradeTab.TradeListingEntry> entries = new ArrayList<>();
        for (ListingEntry e : packet.listings) {
            // Each wire entry is copied field for field into TradeTab's own entry type, then the
            // whole list goes to TradeTab.updateListings in one call.
            entries.add(new TradeTab.TradeListingEntry(e.listingId, e.listerId, e.listerName, e.name, e.description,
                    e.iconStack, e.remainingTimeMs, e.isLocked, e.isBanned, e.banRemainingMs));
        }
        TradeTab.updateListings(entries);
    }

    /** isLocked means the listing has a partner (full). */
    public static class ListingEntry {
        public final UUID listingId;
        public final UUID listerId;
        public final String listerName;
        public final String name;
        public final String description;
        public final ItemStack iconStack;
        public final long remainingTimeMs;
        public final boolean isLocked;
        public final boolean isBanned;
        public final long banRemainingMs;

        public ListingEntry(UUID listingId, UUID listerId, String listerName, String name, String description,
                            ItemStack iconStack, long remainingTimeMs, boolean isLocked, boolean isBanned, long banRemainingMs) {
            this.listingId = listingId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.name = name;
            this.description = description;
            this.iconStack = iconStack;
            this.remainingTimeMs = remainingTimeMs;
            this.isLocked = isLocked;
            this.isBanned = isBanned;
            this.banRemainingMs = banRemainingMs;
        }
    }
}
