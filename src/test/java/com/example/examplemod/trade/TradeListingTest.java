/*
 * Exercises trade listings from creation to removal: the announcement and the lister's preparation
 * session, joining by packet or by /jointrade and the refusals both routes share, kicking with a
 * ban, either party leaving, and cancelling. Results are read from the latest listing and session
 * packets each player received and from the market inventories, where refunds show that offers
 * went back.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import java.util.List;
import java.util.UUID;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Create and announce, join and its refusals, kick, leave, cancel. */
class TradeListingTest extends TradeHostTest {

    /**
     * Takes the first entry of the latest listings packet, or null once that packet lists nothing;
     * each test has at most one listing, so this is that listing.
     */
    SyncTradeListingsS2C.ListingEntry entry(String name) {
        List<SyncTradeListingsS2C> all = received(name, SyncTradeListingsS2C.class);
        List<SyncTradeListingsS2C.ListingEntry> l = all.get(all.size() - 1).getListings();
        return l.isEmpty() ? null : l.get(0);
    }

    @Test
    void createListingIsAnnouncedAndOpensPreparation() {
        TradeListing listing = createListing();
        assertTrue(told("bob", "[alice] created a trade [Gems] [Join Here]"));
        assertEquals("Gems", entry("bob").name);
        assertFalse(entry("bob").isLocked);
        // Creating a listing opens a preparation session for alice alone, and the listing keeps
        // that session's id.
        assertEquals(SessionState.PREPARING, last("alice").state);
        assertEquals(listing.getPreparationSessionId(), last("alice").sessionId);
        // a second listing while the first is open, and a blank name, are refused
        host.send("alice", new CreateTradeListingC2S("Again", "", ItemStack.f_41583_));
        host.send("bob", new CreateTradeListingC2S("   ", "", ItemStack.f_41583_));
        // Both requests are refused, so only the first listing exists.
        assertEquals(1, data().getListings().size());
    }

    @Test
    void joinByPacketOpensBothScreensAndFillsTheListing() {
        TradeSession s = join();
        assertEquals(SessionState.NEGOTIATING, s.getState());
        assertEquals("bob", last("alice").joinerName);
        assertEquals(SessionState.NEGOTIATING, last("bob").state);
        // After the join, the listing is sent out as locked, which keeps others out.
        assertTrue(entry("alice").isLocked);
    }

    @Test
    void jointradeAndJoinPacketRefuseTheSameCases() {
        UUID id = createListing().getListingId();
        host.exec("alice: /jointrade " + id);
        host.send("alice", new JoinTradeListingC2S(id));
        // Each refusal is reported once per route, so each message is counted twice.
        assertEquals(2, host.messages("alice").stream().filter(m -> m.contains("You cannot join your own trade!")).count());
        host.send("bob", new JoinTradeListingC2S(UUID.randomUUID()));
        host.exec("bob: /jointrade " + UUID.randomUUID());
        assertEquals(2, host.messages("bob").stream().filter(m -> m.contains("Trade not found or no longer available.")).count());
        host.exec("bob: /jointrade " + id);
        assertEquals(SessionState.NEGOTIATING, last("bob").state);
        host.exec("login carol");
        host.exec("carol: /jointrade " + id);
        host.send("carol", new JoinTradeListingC2S(id));
        assertEquals(2, host.messages("carol").stream().filter(m -> m.contains("already has a partner")).count());
    }

    @Test
    void kickRefundsAndBansTheBuyer() {
        TradeSession s = join();
        offer("bob", emerald, 3);
        // Only the lister may kick; the buyer's own kick packet changes nothing.
        host.send("bob", new KickBuyerFromTradeC2S(s.getSessionId()));
        assertEquals(SessionState.NEGOTIATING, s.getState());
        host.send("alice", new KickBuyerFromTradeC2S(s.getSessionId()));
        // The kick refunds bob's 3 emeralds, sends alice back to preparing and bans bob for a time
        // that is still running.
        assertEquals(5, market(bob, emerald));
        assertEquals(SessionState.TERMINATED, last("bob").state);
        assertEquals(SessionState.PREPARING, last("alice").state);
        assertTrue(entry("bob").isBanned);
        assertTrue(entry("bob").banRemainingMs > 0);
        host.exec("bob: /jointrade " + s.getListingId());
        // A banned player's join gets the same "already has a partner" answer, and the session
        // stays without a joiner.
        assertTrue(told("bob", "already has a partner"));
        assertNull(s.getJoinerId());
    }

    @Test
    void buyerLeavingReopensTheListing() {
        join();
        offer("bob", emerald, 3);
        host.send("bob", new LeaveTradeC2S());
        // Leaving refunds the buyer, unlocks the listing and bans no one.
        assertEquals(5, market(bob, emerald));
        assertEquals(SessionState.PREPARING, last("alice").state);
        assertFalse(entry("alice").isLocked);
        assertFalse(entry("bob").isBanned);
    }

    @Test
    void sellerLeavingEndsTheTradeButNotWhilePreparing() {
        join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 3);
        host.send("alice", new LeaveTradeC2S());
        // The seller leaving mid-negotiation ends the trade, refunds both and removes the listing.
        assertEquals(SessionState.TERMINATED, last("bob").state);
        assertEquals(10, market(alice, diamond));
        assertEquals(5, market(bob, emerald));
        assertTrue(data().getListings().isEmpty());
        createListing();
        offer("alice", diamond, 2);
        // While preparing alone, the seller's leave is ignored: the listing stays, and the 2
        // diamonds stay offered, leaving 10 − 2 = 8.
        host.send("alice", new LeaveTradeC2S());
        assertEquals(1, data().getListings().size());
        assertEquals(8, market(alice, diamond));
    }

    @Test
    void cancelEndsTheSessionWithRefundsOnlyForTheLister() {
        TradeSession s = join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 3);
        host.send("bob", new CancelTradeListingC2S(s.getListingId()));
        // A cancel from anyone but the lister is ignored.
        assertEquals(1, data().getListings().size());
        host.send("alice", new CancelTradeListingC2S(s.getListingId()));
        assertTrue(data().getListings().isEmpty());
        // The latest listings packet is empty, so entry returns null.
        assertNull(entry("bob"));
        assertEquals(SessionState.TERMINATED, last("bob").state);
        assertEquals(10, market(alice, diamond));
        assertEquals(5, market(bob, emerald));
    }
}
