/*
 * Covers what each party can do with an offer during a session. Items are deposited from the
 * market inventory and withdrawn, and offers are locked and unlocked under the screen's rules.
 * Accepting swaps both offers into the other player's market inventory and drops what fits
 * nowhere, and declining has a limit that ends the trade with refunds. Results are read from the
 * server session, the last snapshot each player receives and the market inventories.
 */
package com.example.examplemod.trade;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.AcceptTradeC2S;
import com.example.examplemod.trade.network.DeclineTradeC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.WithdrawFromOfferC2S;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.Test;

/** Deposit and withdraw, lock and unlock, accept, decline and its maximum. */
class TradeOfferTest extends TradeHostTest {

    @Test
    void depositAndWithdrawMoveItemsBetweenMarketAndOffer() {
        join();
        // Counts the syncs received before depositing, so the later check proves a new one was
        // sent.
        int syncs = received("alice", SyncMarketInventoryS2C.class).size();
        offer("alice", diamond, 3);
        offer("alice", diamond, 2);
        assertEquals(5, market(alice, diamond));
        assertTrue(received("alice", SyncMarketInventoryS2C.class).size() > syncs);
        assertEquals(1, last("bob").listerOffer.size());
        // Two deposits of the same item merge into one entry of 3 + 2 = 5, leaving 10 − 5 = 5 in
        // the market.
        assertEquals(5, last("bob").listerOffer.get(0).count);
        // Withdraws offer entry 0 in full.
        host.send("alice", new WithdrawFromOfferC2S(0));
        assertEquals(10, market(alice, diamond));
        assertTrue(last("bob").listerOffer.isEmpty());
    }

    @Test
    void depositTakesNoMoreThanTheSlotHoldsAndOnlyFromTheMarket() {
        join();
        int slot = slotOf(alice, diamond);
        host.send("alice", new DepositToOfferC2S(slot, 3, false));
        assertEquals(10, market(alice, diamond));
        // Asking for 64 from a slot of 10 moves just the 10.
        host.send("alice", new DepositToOfferC2S(slot, 64, true));
        assertEquals(0, market(alice, diamond));
        assertEquals(10, last("alice").listerOffer.get(0).count);
        // A one-entry offer has no index 1, so nothing changes.
        host.send("alice", new WithdrawFromOfferC2S(1));
        assertEquals(10, last("alice").listerOffer.get(0).count);
    }

    @Test
    void listerStocksTheOfferWhilePreparing() {
        createListing();
        offer("alice", diamond, 4);
        assertEquals(4, last("alice").listerOffer.get(0).count);
        // Deposits work during preparation, before anyone has joined: 4 offered, 10 − 4 = 6 left.
        assertEquals(6, market(alice, diamond));
    }

    @Test
    void lockFollowsTheScreensRules() {
        TradeSession s = join();
        host.send("alice", new LockOfferC2S(true));
        // Locking an empty offer is refused with a chat message.
        assertTrue(told("alice", "Add items to your offer before locking."));
        assertEquals(SessionState.NEGOTIATING, s.getState());
        offer("bob", emerald, 2);
        host.send("bob", new LockOfferC2S(true));
        // bob's lock alone does not change the state; alice's lock then moves it to LISTER_LOCKED.
        assertEquals(SessionState.NEGOTIATING, s.getState());
        offer("alice", diamond, 4);
        host.send("alice", new LockOfferC2S(true));
        assertEquals(SessionState.LISTER_LOCKED, last("bob").state);
        offer("alice", diamond, 1);
        // The deposit is refused while alice is locked, so the market stays at 10 − 4 = 6.
        assertEquals(6, market(alice, diamond));
        host.send("alice", new LockOfferC2S(false));
        assertEquals(SessionState.NEGOTIATING, last("bob").state);
        host.send("alice", new LockOfferC2S(true));
        host.send("bob", new LockOfferC2S(true));
        assertEquals(SessionState.BOTH_LOCKED, last("alice").state);
        host.send("alice", new LockOfferC2S(false));
        host.send("bob", new LockOfferC2S(false));
        // Once both are locked, unlock packets are ignored.
        assertEquals(SessionState.BOTH_LOCKED, s.getState());
    }

    @Test
    void acceptSwapsTheOffersIntoTheMarketInventories() {
        bothLocked();
        host.send("bob", new AcceptTradeC2S());
        // bob's accept alone keeps the trade open; alice's accept completes it.
        assertEquals(SessionState.BOTH_LOCKED, last("bob").state);
        host.send("alice", new AcceptTradeC2S());
        assertEquals(SessionState.COMPLETED, last("alice").state);
        assertEquals(SessionState.COMPLETED, last("bob").state);
        // Swap: alice 10 − 4 = 6 diamonds plus 2 emeralds; bob 4 diamonds plus 5 − 2 = 3 emeralds.
        assertEquals(6, market(alice, diamond));
        assertEquals(2, market(alice, emerald));
        assertEquals(4, market(bob, diamond));
        assertEquals(3, market(bob, emerald));
        assertTrue(data().getListings().isEmpty());
        assertNull(data().getSessionOf(alice.m_20148_()));
    }

    @Test
    void acceptDropsWhatFitsInNeitherInventory() {
        bothLocked();
        // 36 stacks of stone fill bob's player inventory, and 54 stacks fill his market inventory,
        // so the 4 diamonds fit in neither and are dropped.
        host.exec("give bob minecraft:stone " + 36 * 64);
        Item stone = bob.m_150109_().m_8020_(0).m_41720_();
        MarketInventoryCapability.getMarketInventory(bob).insertItem(new ItemStack(stone, 54 * 64));
        host.send("alice", new AcceptTradeC2S());
        assertEquals(0, market(bob, diamond));
        assertEquals(4, host.dropped("bob").get(0).m_41613_());
        assertEquals(diamond, host.dropped("bob").get(0).m_41720_());
    }

    @Test
    void declineReopensAndTheThirdEndsWithRefunds() {
        TradeSession s = bothLocked();
        host.send("bob", new DeclineTradeC2S());
        // bob's decline is ignored; only the lister's decline reopens negotiation and counts.
        assertEquals(SessionState.BOTH_LOCKED, s.getState());
        host.send("alice", new DeclineTradeC2S());
        assertEquals(SessionState.NEGOTIATING, last("bob").state);
        assertEquals(1, last("bob").listerDeclineCount);
        assertEquals(TradeSession.MAX_DECLINES, last("bob").maxDeclines);
        host.send("alice", new DeclineTradeC2S());
        // A decline while negotiating does not count.
        assertEquals(1, s.getListerDeclineCount());
        // Relocks and declines MAX_DECLINES − 1 more times; the last decline ends the trade and
        // refunds both offers.
        for (int i = 1; i < TradeSession.MAX_DECLINES; i++) {
            host.send("alice", new LockOfferC2S(true));
            host.send("bob", new LockOfferC2S(true));
            host.send("alice", new DeclineTradeC2S());
        }
        assertEquals(SessionState.TERMINATED, last("bob").state);
        assertEquals(10, market(alice, diamond));
        assertEquals(5, market(bob, emerald));
        assertTrue(data().getListings().isEmpty());
    }
}
