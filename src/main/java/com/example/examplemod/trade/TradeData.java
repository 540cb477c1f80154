package com.example.examplemod.trade;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-wide store of trade listings and sessions. Offers are escrow that the logout and shutdown
 * handlers hand back, so nothing is written to disk: a saved session could not be refunded later.
 */
public class TradeData extends SavedData {
    private static final String FILE_NAME = "swells_marketplace_trades";

    public static final long LISTING_DURATION_MS = 30 * 60 * 1000L;

    private final Map<UUID, TradeListing> listings = new LinkedHashMap<>();
    private final Map<UUID, TradeSession> sessions = new LinkedHashMap<>();

    public static TradeData get(ServerLevel level) {
        // Pinned to the overworld: the tick and the shutdown handler only see the overworld's store,
        // and /jointrade must find a listing made in any dimension.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                TradeData::load,
                TradeData::new,
                FILE_NAME
        );
    }

    public TradeListing getListing(UUID listingId) {
        return listings.get(listingId);
    }

    public TradeSession getSession(UUID sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    public Collection<TradeListing> getListings() {
        return listings.values();
    }

    public Collection<TradeSession> getSessions() {
        return sessions.values();
    }

    /** The session this player takes part in, as lister or joiner, or null. */
    public TradeSession getSessionOf(UUID playerId) {
        for (TradeSession session : sessions.values()) {
            if (session.isParticipant(playerId)) {
                return session;
            }
        }
        return null;
    }

    /**
     * Posts a listing with its preparation session. Refused (null) for a blank name or a lister who
     * is already in a session (which includes having an open listing).
     */
    public TradeListing createListing(UUID listerId, String listerName, String name, String description, ItemStack icon) {
        if (name == null || name.trim().isEmpty() || getSessionOf(listerId) != null) {
            return null;
        }
        UUID listingId = UUID.randomUUID();
        TradeSession session = new TradeSession(UUID.randomUUID(), listingId, listerId, listerName);
        TradeListing listing = new TradeListing(listingId, listerId, listerName, name.trim(),
                description == null ? "" : description, icon.m_41777_(),
                System.currentTimeMillis() + LISTING_DURATION_MS, session.getSessionId());
        listings.put(listingId, listing);
        sessions.put(session.getSessionId(), session);
        m_77762_();
        return listing;
    }

    /**
     * Lets a joiner into the listing's preparation session. Refused (null) when the session is gone
     * or already has a partner, when the joiner is banned from this listing, or when the joiner is
     * already in a session.
     */
    public TradeSession createSession(TradeListing listing, UUID joinerId, String joinerName) {
        TradeSession session = getSession(listing.getPreparationSessionId());
        long now = System.currentTimeMillis();
        if (session == null || session.state != TradeSession.SessionState.PREPARING
                || listing.isBanned(joinerId, now) || getSessionOf(joinerId) != null) {
            return null;
        }
        session.joinerId = joinerId;
        session.joinerName = joinerName;
        session.joinedAt = now;
        session.state = TradeSession.SessionState.NEGOTIATING;
        m_77762_();
        return session;
    }

    void removeSession(TradeSession session) {
        sessions.remove(session.getSessionId());
        m_77762_();
    }

    void removeListing(UUID listingId) {
        listings.remove(listingId);
        m_77762_();
    }

    void clear() {
        listings.clear();
        sessions.clear();
        m_77762_();
    }

    public static TradeData load(CompoundTag tag) {
        return new TradeData();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        return tag;
    }
}
