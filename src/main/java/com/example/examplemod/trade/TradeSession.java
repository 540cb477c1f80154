package com.example.examplemod.trade;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * One trade between the lister (seller, left column) and a joiner (buyer, right column). It starts
 * as the listing's preparation session (PREPARING, lister only) and is filled when someone joins.
 * Offers hold items taken out of the owners' market inventories; the count of an entry may exceed
 * the item's stack size because equal items are merged.
 */
public class TradeSession {

    // TradeSessionScreen switches over these with no default: exactly these eleven.
    public enum SessionState {
        PREPARING,
        NEGOTIATING,
        LISTER_LOCKED,
        JOINER_LOCKED,
        BOTH_LOCKED,
        COINFLIP_REQUESTED,
        COINFLIP_CONFIRMED,
        RESOLVING,
        COMPLETED,
        TERMINATED,
        CLOSED
    }

    public static final int MAX_DECLINES = 3;

    private final UUID sessionId;
    private final UUID listingId;
    private final UUID listerId;
    private final String listerName;
    UUID joinerId;
    String joinerName = "";
    SessionState state = SessionState.PREPARING;
    boolean listerOfferLocked;
    boolean joinerOfferLocked;
    final List<ItemStack> listerOffer = new ArrayList<>();
    final List<ItemStack> joinerOffer = new ArrayList<>();
    int listerDeclineCount;
    UUID coinflipRequesterId;
    final CoinFlipOverlayState coinFlip = new CoinFlipOverlayState();
    // Wall-clock ms: when the joiner came in, when BOTH_LOCKED began, when the coin started to spin.
    long joinedAt;
    long bothLockedAt;
    long flipActiveAt;

    public TradeSession(UUID sessionId, UUID listingId, UUID listerId, String listerName) {
        this.sessionId = sessionId;
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
    }

    public UUID getSessionId() {
        return sessionId;
    }

    public UUID getListingId() {
        return listingId;
    }

    public UUID getListerId() {
        return listerId;
    }

    public String getListerName() {
        return listerName;
    }

    public UUID getJoinerId() {
        return joinerId;
    }

    public String getJoinerName() {
        return joinerName;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isListerOfferLocked() {
        return listerOfferLocked;
    }

    public boolean isJoinerOfferLocked() {
        return joinerOfferLocked;
    }

    public List<ItemStack> getListerOffer() {
        return listerOffer;
    }

    public List<ItemStack> getJoinerOffer() {
        return joinerOffer;
    }

    public int getListerDeclineCount() {
        return listerDeclineCount;
    }

    public UUID getCoinflipRequesterId() {
        return coinflipRequesterId;
    }

    public CoinFlipOverlayState getCoinFlip() {
        return coinFlip;
    }

    public boolean isParticipant(UUID playerId) {
        return listerId.equals(playerId) || playerId.equals(joinerId);
    }

    List<ItemStack> offerOf(UUID playerId) {
        return listerId.equals(playerId) ? listerOffer : joinerOffer;
    }

    UUID otherOf(UUID playerId) {
        return listerId.equals(playerId) ? joinerId : listerId;
    }

    boolean isLockedBy(UUID playerId) {
        return listerId.equals(playerId) ? listerOfferLocked : joinerOfferLocked;
    }

    /** Offers change only while the own offer is open, before both are locked (PREPARING included). */
    boolean canModifyOffer(UUID playerId) {
        return !isLockedBy(playerId) && (state == SessionState.PREPARING || state == SessionState.NEGOTIATING
                || state == SessionState.LISTER_LOCKED || state == SessionState.JOINER_LOCKED);
    }

    /** The lock flags decide the negotiation state. */
    void updateLockState(long now) {
        if (listerOfferLocked && joinerOfferLocked) {
            state = SessionState.BOTH_LOCKED;
            bothLockedAt = now;
        } else if (listerOfferLocked) {
            state = SessionState.LISTER_LOCKED;
        } else if (joinerOfferLocked) {
            state = SessionState.JOINER_LOCKED;
        } else {
            state = SessionState.NEGOTIATING;
        }
    }
}
