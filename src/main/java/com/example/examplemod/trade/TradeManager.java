/*
 * Carries out the trade rules on the overworld's TradeData. C2S handlers call the public actions,
 * tick() expires bans, listings, sessions and spinning coins, and the logout and shutdown hooks
 * hand escrow back. Each call to get builds a fresh manager, so only TradeData carries state
 * between calls; the disconnecting field lives only inside handlePlayerDisconnect's own instance.
 * Every path that ends a trade goes through finish, which syncs the final state, removes session
 * and listing, and rebroadcasts the listings. Items always move through giveToMarket, which falls
 * back from the market inventory to empty player slots and then to dropping.
 */
package com.example.examplemod.trade;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * The trade rules. Works on the overworld's TradeData; the C2S handlers, the tick, the logout and the
 * stop handlers call in here. Every refund goes back into the owner's market inventory (their own
 * inventory when it is full), and every change is sent to the players concerned.
 */
public class TradeManager {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Counted from joinedAt for any joined session except RESOLVING, whatever its negotiation
     * state.
     */
    public static final long SESSION_TIMEOUT_MS = 15 * 60 * 1000L;
    /**
     * Counted from bothLockedAt, so it restarts whenever BOTH_LOCKED is entered again.
     */
    public static final long AUTO_DECLINE_MS = 60 * 1000L;
    /**
     * A kick at t bans the joiner until t + 300000 ms; createSession refuses them until then.
     */
    public static final long KICK_BAN_MS = 5 * 60 * 1000L;
    /**
     * How long a session stays RESOLVING after the roll before tick() closes it.
     */
    public static final long FLIP_SPIN_MS = 4000L;
    public static final int MAX_CHAT_LENGTH = 200;
    private static final Random RANDOM = new Random();

    private final ServerLevel level;
    private final TradeData data;
    // A player logging out: still reachable for refunds, but sent nothing.
    private ServerPlayer disconnecting;

    private TradeManager(ServerLevel level) {
        // Stored as the overworld level, so the listings broadcast and player lookups use that
        // server whatever level the caller passed.
        this.level = level.m_7654_().m_129783_();
        this.data = TradeData.get(level);
    }

    public static TradeManager get(ServerLevel level) {
        return new TradeManager(level);
    }

    public static void handlePlayerDisconnect(ServerPlayer player) {
        TradeManager manager = get(player.m_284548_());
        // Set before any refund, so player() can still find this player and send() skips packets
        // to them.
        manager.disconnecting = player;
        TradeSession session = manager.data.getSessionOf(player.m_20148_());
        if (session == null) {
            return;
        }
        // The flip already paid the winner, so only the closing step is left.
        if (session.state == TradeSession.SessionState.RESOLVING) {
            manager.finishFlip(session);
        } else if (session.getListerId().equals(player.m_20148_())) {
            // The lister's listing goes with them, so nobody can join a session with nobody in it.
            manager.endSession(session, TradeSession.SessionState.TERMINATED);
        } else {
            // No message to the leaving joiner; the lister's session returns to PREPARING.
            manager.releaseJoiner(session, false);
        }
    }

    public static void handleServerShutdown(ServerLevel overworld) {
        TradeManager manager = get(overworld);
        // Nothing is saved, so every escrowed offer must go back before the store is emptied;
        // refunds to offline owners are only logged.
        for (TradeSession session : manager.data.getSessions()) {
            manager.refund(session.getListerId(), session.listerOffer);
            if (session.joinerId != null) {
                manager.refund(session.joinerId, session.joinerOffer);
            }
        }
        manager.data.clear();
    }

    public void tick() {
        long now = System.currentTimeMillis();
        boolean listingsChanged = false;
        // Copies are iterated because endSession and removeListing remove entries from the backing
        // maps.
        for (TradeListing listing : new ArrayList<>(data.getListings())) {
            // removeIf returns true when any expired ban was dropped, which marks the listings as
            // changed.
            listingsChanged |= listing.bannedUntil.values().removeIf(until -> until <= now);
            TradeSession session = data.getSession(listing.getPreparationSessionId());
            // A listing expires only while it waits for a buyer; a running trade has its own time-out.
            if (now >= listing.getExpiresAt() && (session == null || session.state == TradeSession.SessionState.PREPARING)) {
                if (session != null) {
                    // endSession broadcasts the listings itself, so listingsChanged stays as is.
                    endSession(session, TradeSession.SessionState.TERMINATED);
                } else {
                    data.removeListing(listing.getListingId());
                    listingsChanged = true;
                }
            }
        }
        // RESOLVING is tested first so a spinning coin is never cut off by the session time-out.
        for (TradeSession session : new ArrayList<>(data.getSessions())) {
            if (session.state == TradeSession.SessionState.RESOLVING) {
                if (now - session.flipActiveAt >= FLIP_SPIN_MS) {
                    finishFlip(session);
                }
            } else if (session.state != TradeSession.SessionState.PREPARING && now - session.joinedAt >= SESSION_TIMEOUT_MS) {
                endSession(session, TradeSession.SessionState.TERMINATED);
            } else if (session.state == TradeSession.SessionState.BOTH_LOCKED && now - session.bothLockedAt >= AUTO_DECLINE_MS) {
                decline(session);
            }
        }
        if (listingsChanged) {
            // Sent once per tick at most, and only when something changed without an endSession
            // broadcast.
            SyncTradeListingsS2C.broadcastToAll(level);
        }
    }

    // ==================== PACKET ACTIONS ====================

    public void cancelListing(ServerPlayer player, UUID listingId) {
        TradeListing listing = data.getListing(listingId);
        if (listing == null || !listing.getListerId().equals(player.m_20148_())) {
            return;
        }
        TradeSession session = data.getSession(listing.getPreparationSessionId());
        // A listing without its session has no escrow to refund.
        if (session == null) {
            data.removeListing(listingId);
            SyncTradeListingsS2C.broadcastToAll(level);
        } else if (session.state != TradeSession.SessionState.RESOLVING) {
            endSession(session, TradeSession.SessionState.TERMINATED);
        }
    }

    public void kick(ServerPlayer player, UUID sessionId) {
        TradeSession session = data.getSession(sessionId);
        // Only the lister may kick, only a present joiner, and not while the coin spins.
        if (session == null || !session.getListerId().equals(player.m_20148_()) || session.joinerId == null
                || session.state == TradeSession.SessionState.RESOLVING) {
            return;
        }
        TradeListing listing = data.getListing(session.getListingId());
        if (listing != null) {
            listing.bannedUntil.put(session.joinerId, System.currentTimeMillis() + KICK_BAN_MS);
        }
        // tellJoiner is true so the kicked player gets a TERMINATED sync before the session
        // reopens.
        releaseJoiner(session, true);
    }

    public void leave(ServerPlayer player) {
        UUID id = player.m_20148_();
        TradeSession session = data.getSessionOf(id);
        // While the coin spins the items are already paid out; closing the screen changes nothing.
        if (session == null || session.state == TradeSession.SessionState.RESOLVING) {
            return;
        }
        if (!session.getListerId().equals(id)) {
            releaseJoiner(session, false);
        } else if (session.state != TradeSession.SessionState.PREPARING) {
            // A lister closing the window while PREPARING keeps the listing and its offer.
            endSession(session, TradeSession.SessionState.TERMINATED);
        }
    }

    public void deposit(ServerPlayer player, int slot, int count, boolean fromMarket) {
        UUID id = player.m_20148_();
        TradeSession session = data.getSessionOf(id);
        MarketInventoryCapability inventory = MarketInventoryCapability.getMarketInventory(player);
        // Only market-inventory slots can be offered; the screen never sends fromMarket=false.
        if (session == null || !fromMarket || inventory == null || !session.canModifyOffer(id)
                || slot < 0 || slot >= inventory.getSlots() || count <= 0) {
            return;
        }
        // Removes up to count from the slot; an empty result means nothing was there, and the
        // offer stays unchanged.
        ItemStack taken = inventory.extractItem(slot, count, false);
        if (taken.m_41619_()) {
            return;
        }
        List<ItemStack> offer = session.offerOf(id);
        // Merges into the first equal entry, so depositing 10 and then 20 of the same item leaves
        // one entry of 30.
        ItemStack same = offer.stream().filter(s -> ItemStack.m_150942_(s, taken)).findFirst().orElse(null);
        if (same != null) {
            same.m_41764_(same.m_41613_() + taken.m_41613_());
        } else {
            offer.add(taken);
        }
        // Store flagged changed, then both the depositor's market view and the session are sent.
        data.m_77762_();
        syncInventory(player);
        syncSession(session);
    }

    public void withdraw(ServerPlayer player, int offerIndex) {
        UUID id = player.m_20148_();
        TradeSession session = data.getSessionOf(id);
        // The index is checked against the caller's own offer, so nobody can pull from the other
        // side.
        if (session == null || !session.canModifyOffer(id) || offerIndex < 0 || offerIndex >= session.offerOf(id).size()) {
            return;
        }
        ItemStack entry = session.offerOf(id).remove(offerIndex);
        // The entry goes back through the usual fallback, so an oversized merged entry may spill
        // into the player inventory or onto the ground.
        giveToMarket(player, List.of(entry));
        data.m_77762_();
        syncInventory(player);
        syncSession(session);
    }

    public void lock(ServerPlayer player, boolean lock) {
        UUID id = player.m_20148_();
        TradeSession session = data.getSessionOf(id);
        // Locking needs a joiner; a lister alone in PREPARING can only fill the offer.
        if (session == null || session.joinerId == null) {
            return;
        }
        boolean isLister = session.getListerId().equals(id);
        TradeSession.SessionState state = session.state;
        if (lock) {
            // Locking is allowed only from the three negotiation states and only for an open
            // offer.
            if (session.isLockedBy(id) || (state != TradeSession.SessionState.NEGOTIATING
                    && state != TradeSession.SessionState.LISTER_LOCKED && state != TradeSession.SessionState.JOINER_LOCKED)) {
                return;
            }
            if (session.offerOf(id).isEmpty()) {
                player.m_5661_(Component.m_237113_("Add items to your offer before locking.").m_130940_(ChatFormatting.RED), true);
                return;
            }
            // The seller locks first: a joiner lock in NEGOTIATING is refused, while in
            // LISTER_LOCKED it leads to BOTH_LOCKED.
            if (!isLister && !session.listerOfferLocked) {
                player.m_5661_(Component.m_237113_("The seller must lock their offer first.").m_130940_(ChatFormatting.RED), true);
                return;
            }
        } else if (!session.isLockedBy(id) || (state != TradeSession.SessionState.LISTER_LOCKED
                && state != TradeSession.SessionState.JOINER_LOCKED)) {
            // No unlocking once both are locked: the seller decides then.
            return;
        }
        if (isLister) {
            session.listerOfferLocked = lock;
        } else {
            session.joinerOfferLocked = lock;
        }
        // The flags pick the state; with both set it becomes BOTH_LOCKED and stamps bothLockedAt,
        // starting the auto-decline period.
        session.updateLockState(System.currentTimeMillis());
        data.m_77762_();
        syncSession(session);
    }

    public void accept(ServerPlayer player) {
        TradeSession session = data.getSessionOf(player.m_20148_());
        if (session == null || !session.getListerId().equals(player.m_20148_())
                || session.state != TradeSession.SessionState.BOTH_LOCKED) {
            return;
        }
        // The joiner must be online to receive the lister's goods; otherwise the accept is dropped
        // and the state stays BOTH_LOCKED.
        ServerPlayer joiner = player(session.joinerId);
        if (joiner == null) {
            return;
        }
        session.state = TradeSession.SessionState.RESOLVING;
        // The offers are swapped: the joiner gets the lister's items and the lister gets the
        // joiner's.
        giveToMarket(joiner, session.listerOffer);
        giveToMarket(player, session.joinerOffer);
        // Emptied before finish, so no later refund path can hand them out a second time.
        session.listerOffer.clear();
        session.joinerOffer.clear();
        syncInventory(joiner);
        syncInventory(player);
        finish(session, TradeSession.SessionState.COMPLETED);
    }

    public void decline(ServerPlayer player) {
        TradeSession session = data.getSessionOf(player.m_20148_());
        // Only the seller's decline counts. The buyer's client sends one too when its 60 s run out,
        // and that period is counted once, by the seller or by tick().
        if (session != null && session.getListerId().equals(player.m_20148_())
                && session.state == TradeSession.SessionState.BOTH_LOCKED) {
            decline(session);
        }
    }

    public void requestCoinflip(ServerPlayer player) {
        UUID id = player.m_20148_();
        TradeSession session = data.getSessionOf(id);
        // Either participant may ask, but only from BOTH_LOCKED, which also stops the tick's
        // auto-decline.
        if (session == null || session.state != TradeSession.SessionState.BOTH_LOCKED) {
            return;
        }
        session.state = TradeSession.SessionState.COINFLIP_REQUESTED;
        session.coinflipRequesterId = id;
        // The other participant becomes the receiver, the only one flipReceiverSession lets
        // answer.
        session.coinFlip.request(id, session.otherOf(id));
        syncSession(session);
    }

    public void acceptCoinflip(ServerPlayer player) {
        TradeSession session = flipReceiverSession(player, TradeSession.SessionState.COINFLIP_REQUESTED);
        if (session != null) {
            session.state = TradeSession.SessionState.COINFLIP_CONFIRMED;
            session.coinFlip.setStatus(CoinFlipOverlayState.Status.CHOOSING);
            syncSession(session);
        }
    }

    public void declineCoinflip(ServerPlayer player) {
        TradeSession session = flipReceiverSession(player, TradeSession.SessionState.COINFLIP_REQUESTED);
        if (session != null) {
            session.coinflipRequesterId = null;
            session.coinFlip.reset();
            session.state = TradeSession.SessionState.BOTH_LOCKED;
            // A refused flip restores BOTH_LOCKED with a fresh 60 s period, not the time left
            // before the request.
            session.bothLockedAt = System.currentTimeMillis();
            syncSession(session);
        }
    }

    public void chooseCoinflipSide(ServerPlayer player, CoinFlipOverlayState.CoinSide side) {
        TradeSession session = flipReceiverSession(player, TradeSession.SessionState.COINFLIP_CONFIRMED);
        if (session == null || side == null) {
            return;
        }
        // The receiver wins on a match. Choosing HEADS with a TAILS roll gives the pot to the
        // requester.
        CoinFlipOverlayState.CoinSide result = RANDOM.nextBoolean() ? CoinFlipOverlayState.CoinSide.HEADS : CoinFlipOverlayState.CoinSide.TAILS;
        UUID winnerId = side == result ? player.m_20148_() : session.coinflipRequesterId;
        ServerPlayer winner = player(winnerId);
        // With the winner offline the choice is dropped and the session stays COINFLIP_CONFIRMED.
        if (winner == null) {
            return;
        }
        // The winner is paid at once; the coin only shows it. tick() moves the overlay to RESULT.
        giveToMarket(winner, session.listerOffer);
        giveToMarket(winner, session.joinerOffer);
        session.listerOffer.clear();
        session.joinerOffer.clear();
        syncInventory(winner);
        session.coinFlip.roll(result, winnerId);
        session.state = TradeSession.SessionState.RESOLVING;
        session.flipActiveAt = System.currentTimeMillis();
        syncSession(session);
        // The listing goes now, while the session stays RESOLVING until tick() or a logout calls
        // finishFlip.
        data.removeListing(session.getListingId());
        SyncTradeListingsS2C.broadcastToAll(level);
    }

    public void chat(ServerPlayer player, String message) {
        TradeSession session = data.getSessionOf(player.m_20148_());
        // A null message counts as empty and is ignored.
        String text = message == null ? "" : message.trim();
        if (session == null || text.isEmpty()) {
            return;
        }
        if (text.length() > MAX_CHAT_LENGTH) {
            // A 250-character message is cut to its first 200 characters.
            text = text.substring(0, MAX_CHAT_LENGTH);
        }
        TradeChatAppendS2C packet = new TradeChatAppendS2C(player.m_7755_().getString(), text);
        // Both sides get the line, the sender included; an absent joiner is skipped.
        for (UUID id : new UUID[]{session.getListerId(), session.joinerId}) {
            ServerPlayer target = id == null ? null : player(id);
            if (target != null) {
                NetworkHandler.sendToPlayer(target, packet);
            }
        }
    }

    // ==================== RULES SHARED BY SEVERAL PATHS ====================

    private TradeSession flipReceiverSession(ServerPlayer player, TradeSession.SessionState state) {
        TradeSession session = data.getSessionOf(player.m_20148_());
        // Only the player the flip was requested from, and only in the expected state, gets the
        // session.
        if (session == null || session.state != state || !player.m_20148_().equals(session.coinFlip.getRequestedTo())) {
            return null;
        }
        return session;
    }

    /** One decline of a BOTH_LOCKED period: both offers open again, or the end at the maximum. */
    private void decline(TradeSession session) {
        // Three declines end the trade: the first two reopen both offers, the third terminates
        // with refunds.
        session.listerDeclineCount++;
        if (session.listerDeclineCount >= TradeSession.MAX_DECLINES) {
            endSession(session, TradeSession.SessionState.TERMINATED);
            return;
        }
        session.listerOfferLocked = false;
        session.joinerOfferLocked = false;
        // Both flags cleared, so the state returns to NEGOTIATING and both sides may change their
        // offers again.
        session.updateLockState(System.currentTimeMillis());
        data.m_77762_();
        syncSession(session);
    }

    private void finishFlip(TradeSession session) {
        session.coinFlip.setStatus(CoinFlipOverlayState.Status.RESULT);
        // CLOSED, not COMPLETED: the screen then closes without a leave and shows no "ACCEPTED".
        finish(session, TradeSession.SessionState.CLOSED);
    }

    /** The joiner goes (kick, leave, logout): refunded, and the listing waits for a buyer again. */
    private void releaseJoiner(TradeSession session, boolean tellJoiner) {
        UUID joinerId = session.joinerId;
        // Refunded first, while joinerId still names the owner.
        refund(joinerId, session.joinerOffer);
        session.coinflipRequesterId = null;
        session.coinFlip.reset();
        if (tellJoiner) {
            // Set only for the sync to the kicked joiner, then replaced by PREPARING below.
            session.state = TradeSession.SessionState.TERMINATED;
            ServerPlayer joiner = player(joinerId);
            if (joiner != null) {
                send(joiner, null, session);
            }
        }
        session.joinerId = null;
        session.joinerName = "";
        session.listerOfferLocked = false;
        session.joinerOfferLocked = false;
        // The next joiner starts with a full allowance of declines.
        session.listerDeclineCount = 0;
        session.state = TradeSession.SessionState.PREPARING;
        data.m_77762_();
        // joinerId is already null, so only the lister receives this sync.
        syncSession(session);
        // Rebroadcast so the listing shows as open again.
        SyncTradeListingsS2C.broadcastToAll(level);
    }

    /** Ends the trade with both offers refunded; the listing goes with it. */
    private void endSession(TradeSession session, TradeSession.SessionState state) {
        // The joiner's side is skipped when nobody has joined.
        refund(session.getListerId(), session.listerOffer);
        if (session.joinerId != null) {
            refund(session.joinerId, session.joinerOffer);
        }
        session.listerOfferLocked = false;
        session.joinerOfferLocked = false;
        // A pending flip overlay would keep the other screen open past the end.
        session.coinflipRequesterId = null;
        session.coinFlip.reset();
        finish(session, state);
    }

    private void finish(TradeSession session, TradeSession.SessionState state) {
        session.state = state;
        // Sent while the session still exists, so both clients see the final state before it is
        // removed.
        syncSession(session);
        data.removeSession(session);
        // Also run after a flip, where the listing is already gone and removal changes nothing.
        data.removeListing(session.getListingId());
        SyncTradeListingsS2C.broadcastToAll(level);
    }

    private void refund(UUID ownerId, List<ItemStack> offer) {
        ServerPlayer owner = player(ownerId);
        if (owner == null) {
            // With the owner offline the entries are not delivered; the offer is still cleared
            // below.
            LOGGER.warn("Trade refund to offline player {} lost {} entries", ownerId, offer.size());
        } else if (!offer.isEmpty()) {
            giveToMarket(owner, offer);
            syncInventory(owner);
        }
        // Always emptied, so the same items can never be refunded twice.
        offer.clear();
    }

    private void giveToMarket(ServerPlayer player, List<ItemStack> items) {
        MarketInventoryCapability inventory = MarketInventoryCapability.getMarketInventory(player);
        for (ItemStack stack : items) {
            // Copies are inserted, so the caller's list is left as is and the caller must clear
            // it.
            ItemStack left = inventory == null ? stack.m_41777_() : inventory.insertItem(stack.m_41777_());
            // Market inventory full: the rest goes into empty slots of the player's own inventory.
            for (int i = 0; i < player.m_150109_().m_6643_() && !left.m_41619_(); i++) {
                if (player.m_150109_().m_8020_(i).m_41619_()) {
                    // Each empty slot takes at most one stack: 100 left with a 64 stack size fills
                    // one slot with 64 and the next with 36.
                    int n = Math.min(left.m_41613_(), left.m_41741_());
                    player.m_150109_().m_6836_(i, left.m_255036_(n));
                    left = left.m_255036_(left.m_41613_() - n);
                }
            }
            if (!left.m_41619_()) {
                // No room in either inventory: dropped at the player's feet, as the game does.
                player.m_36176_(left, false);
            }
        }
    }

    private ServerPlayer player(UUID id) {
        if (id == null) {
            return null;
        }
        // Checked before the server's player list, so refunds during logout reach the leaving
        // player.
        if (disconnecting != null && disconnecting.m_20148_().equals(id)) {
            return disconnecting;
        }
        return level.m_7654_().m_6846_().m_11259_(id);
    }

    private void syncInventory(ServerPlayer player) {
        MarketInventoryCapability inventory = MarketInventoryCapability.getMarketInventory(player);
        if (inventory == null) {
            return;
        }
        // Only non-empty slots are sent, keyed by slot index and copied, together with the
        // inventory's version.
        Map<Integer, ItemStack> slotItems = new HashMap<>();
        for (int i = 0; i < inventory.getSlots(); i++) {
            ItemStack stack = inventory.getStackInSlot(i);
            if (!stack.m_41619_()) {
                slotItems.put(i, stack.m_41777_());
            }
        }
        send(player, new SyncMarketInventoryS2C(slotItems, inventory.getVersion()), null);
    }

    private void syncSession(TradeSession session) {
        // The joiner's null id gives no target, so a lone lister gets the only sync.
        for (UUID id : new UUID[]{session.getListerId(), session.joinerId}) {
            ServerPlayer target = player(id);
            if (target != null) {
                send(target, null, session);
            }
        }
    }

    private void send(ServerPlayer target, Object packet, TradeSession session) {
        // A player logging out gets no packets, whether a session sync or any other.
        if (target == disconnecting) {
            return;
        }
        // A given session always wins over packet: session syncs go through SyncTradeSessionS2C,
        // everything else through NetworkHandler.
        if (session != null) {
            SyncTradeSessionS2C.sendToPlayer(target, session);
        } else {
            NetworkHandler.sendToPlayer(target, packet);
        }
    }
}
