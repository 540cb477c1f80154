/*
 * Checks each way a trade can end without acceptance: the session and listing time-outs, the
 * both-locked auto-decline, a ban running out, either party disconnecting and the server stopping.
 * Each time, offered items must return to their owners' market inventories. Time-outs are forced
 * by moving a session or listing timestamp back past its limit and then running one tick.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import host.Host;
import org.junit.jupiter.api.Test;

/** Time-outs (tick), a disconnect and the server stopping return every offered item. */
class TradeEndingsTest extends TradeHostTest {

    @Test
    void sessionTimeOutEndsTheTradeWithRefunds() {
        TradeSession s = join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 2);
        // A tick before the deadline leaves the trade open; shifting joinedAt back by
        // SESSION_TIMEOUT_MS puts it past the limit.
        host.exec("tick");
        assertEquals(SessionState.NEGOTIATING, s.getState());
        s.joinedAt -= TradeManager.SESSION_TIMEOUT_MS;
        host.exec("tick");
        assertEquals(SessionState.TERMINATED, last("alice").state);
        assertEquals(SessionState.TERMINATED, last("bob").state);
        // The refunds give alice 6 + 4 = 10 diamonds and bob 3 + 2 = 5 emeralds.
        assertEquals(10, market(alice, diamond));
        assertEquals(5, market(bob, emerald));
        assertTrue(data().getListings().isEmpty());
    }

    @Test
    void bothLockedAutoDeclinesOnceOnTheServer() {
        TradeSession s = bothLocked();
        s.bothLockedAt -= TradeManager.AUTO_DECLINE_MS;
        host.exec("tick");
        // The server's decline sends the trade back to negotiating.
        assertEquals(SessionState.NEGOTIATING, last("bob").state);
        // the clients' own 60 s auto-declines arrive late and count for nothing
        host.send("alice", new DeclineTradeC2S());
        host.send("bob", new DeclineTradeC2S());
        // Both locks are gone now, so the late decline packets are ignored and the count stays at
        // 1.
        assertEquals(1, s.getListerDeclineCount());
    }

    @Test
    void unjoinedListingExpiresAndReturnsThePreparedOffer() {
        TradeListing listing = createListing();
        offer("alice", diamond, 4);
        // With expiresAt in the past and no joiner, only alice's preparation offer has to be
        // refunded.
        listing.expiresAt = System.currentTimeMillis() - 1;
        host.exec("tick");
        assertTrue(data().getListings().isEmpty());
        assertEquals(SessionState.TERMINATED, last("alice").state);
        assertEquals(10, market(alice, diamond));
    }

    @Test
    void banExpiresOnTick() {
        TradeSession s = join();
        host.send("alice", new com.example.examplemod.trade.network.KickBuyerFromTradeC2S(s.getSessionId()));
        TradeListing listing = data().getListing(s.getListingId());
        // The kick added bob to bannedUntil; an entry set to 1 ms ago is purged by the next tick,
        // after which bob can join again.
        listing.bannedUntil.put(bob.m_20148_(), System.currentTimeMillis() - 1);
        host.exec("tick");
        assertTrue(listing.bannedUntil.isEmpty());
        host.exec("bob: /jointrade " + s.getListingId());
        assertEquals(SessionState.NEGOTIATING, s.getState());
    }

    @Test
    void buyerDisconnectRefundsAndReopensTheListing() {
        join();
        offer("bob", emerald, 3);
        // bob logging out refunds his 3 emeralds and sends alice back to preparing with her
        // listing kept; after the new login, host.player returns the fresh player object.
        host.exec("logout bob");
        host.exec("login bob");
        assertEquals(5, market(host.player("bob"), emerald));
        assertEquals(SessionState.PREPARING, last("alice").state);
        assertEquals(1, data().getListings().size());
    }

    @Test
    void sellerDisconnectEndsTheTradeForTheBuyer() {
        join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 3);
        // The seller leaving ends the whole trade: both are refunded and the listing is removed.
        host.exec("logout alice");
        host.exec("login alice");
        assertEquals(10, market(host.player("alice"), diamond));
        assertEquals(5, market(bob, emerald));
        assertEquals(SessionState.TERMINATED, last("bob").state);
        assertTrue(data().getListings().isEmpty());
    }

    @Test
    void serverStopReturnsEveryOffer() {
        join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 3);
        host.stop();
        // The new host starts on the same directory and reloads its saved state, and offers held
        // at shutdown are back in the market inventories.
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        assertEquals(10, market(host.player("alice"), diamond));
        assertEquals(5, market(host.player("bob"), emerald));
        assertTrue(data().getListings().isEmpty());
    }
}
