/*
 * Drives alice's trade screen through host commands (click, type, key, scroll) while bob acts only
 * by sending packets. Each test then reads the server side from the last session sync bob
 * received, the market inventories through market, and the screen from its drawn text. bothLocked
 * sets up a locked session for the accept, decline and coin flip tests, and clickSlot and textAt
 * address grid cells and text by exact screen coordinates.
 */
package com.example.examplemod.trade.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.trade.TradeSession.SessionState;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.RequestCoinflipC2S;
import com.example.examplemod.trade.network.SyncTradeListingsS2C;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.example.examplemod.trade.network.TradeChatAppendS2C;
import com.example.examplemod.trade.network.TradeChatSendC2S;
import java.util.UUID;
import org.junit.jupiter.api.Test;

/**
 * Offers, locks, accept, decline, the coin flip, chat, kick and leave on alice's trade screen, bob acting
 * through his packets.
 */
class TradeSessionGuiTest extends TradeGuiTestBase {

    /** alice lists and has a gold ingot on offer, bob joined with a diamond on offer; both locked. */
    void bothLocked() {
        stock("alice", "minecraft:gold_ingot", 1);
        stock("bob", "minecraft:diamond", 1);
        list("alice");
        join("bob");
        // Each side stocked one stack, so slot 0 of each market inventory holds the item deposited
        // here with a count of 1.
        host.send("alice", new DepositToOfferC2S(0, 1, true));
        host.send("bob", new DepositToOfferC2S(0, 1, true));
        host.send("alice", new LockOfferC2S(true));
        host.send("bob", new LockOfferC2S(true));
        assertEquals(SessionState.BOTH_LOCKED, lastSession("bob").state);
    }

    /**
     * Aims at the centre of a grid cell (2 px border, 20 px pitch, +9 to the middle); index 1 in
     * the buyer column gives x 570 + 2 + 20 + 9 = 601, y 295, and only the first grid row is
     * reachable.
     */
    void clickSlot(int columnX, int index) {
        click(columnX + 2 + index * 20 + 9, GRID_Y + 9);
    }

    /**
     * Matches a drawn line that starts exactly at x,y and returns the text after its first space,
     * or null.
     */
    String textAt(int x, int y) {
        for (String line : screen().split("\n")) {
            if (line.startsWith(x + "," + y + " ")) {
                return line.substring(line.indexOf(' ') + 1);
            }
        }
        return null;
    }

    @Test
    void offersAddWithQuantityWithdrawWithTheRedXAndDepositVanillaItems() {
        stock("alice", "minecraft:diamond", 5);
        stock("alice", "minecraft:gold_ingot", 1);
        list("bob");
        join("alice");
        clickSlot(BUYER_X, 0);
        assertTrue(shows("Select Quantity"));
        // One backspace clears the quantity field before 2 is typed; after Confirm, 5 - 2 = 3
        // diamonds stay in the market inventory.
        host.exec("key backspace");
        host.exec("type 2");
        click("Confirm");
        // No dialog is confirmed for the single gold ingot, yet bob sees two entries, so this
        // click offers it at once.
        clickSlot(BUYER_X, 1);
        assertEquals(2, lastSession("bob").joinerOffer.size(), "bob sees both entries");
        assertEquals(2, lastSession("bob").joinerOffer.get(0).count);
        assertEquals(3, market("alice", "Diamond"));

        // Red X of the second offer row: x 570 + 176 - 18 + 7 = 735, y 134 + 20 + 10 = 164.
        click(BUYER_X + 176 - 18 + 7, FIRST_ROW_Y + 20 + 10);
        assertEquals(1, lastSession("bob").joinerOffer.size());
        assertEquals(1, market("alice", "Gold Ingot"));

        // give puts the apples in alice's player inventory, so the Deposit Items dialog is what
        // moves them; its first slot is clicked at (11, 27) from the hint text.
        host.exec("give alice minecraft:golden_apple 4");
        click("Deposit Items");
        int[] hint = pos("Click items to deposit");
        click(hint[0] + 11, hint[1] + 27);
        assertEquals(4, market("alice", "Golden Apple"));
        assertTrue(host.player("alice").m_150109_().m_8020_(0).m_41619_());
    }

    @Test
    void withdrawAndTooltipFollowTheScrolledOfferRows() {
        String[] ids = {"diamond", "gold_ingot", "iron_ingot", "redstone", "chest", "minecart", "oak_sign"};
        for (String id : ids) {
            stock("alice", "minecraft:" + id, 1);
        }
        list("bob");
        join("alice");
        for (int slot = 0; slot < ids.length; slot++) {
            host.send("alice", new DepositToOfferC2S(slot, 1, true));
        }
        // Scrolling by -1 at (620, 139) moves the rows by one, so gold ingot is the first shown
        // row; its tooltip is expected 12 px right of and above the mouse, at (632, 127).
        host.exec("scroll " + (BUYER_X + 50) + " " + (FIRST_ROW_Y + 5) + " -1");
        assertEquals("Gold Ingot", textAt(BUYER_X + 62, FIRST_ROW_Y - 7), "tooltip of the first shown row");

        // The first shown row's X at (735, 144) must withdraw the scrolled-to gold ingot, not the
        // diamond out of view.
        click(BUYER_X + 176 - 18 + 7, FIRST_ROW_Y + 10);
        assertEquals(1, market("alice", "Gold Ingot"), "the shown row is withdrawn");
        assertEquals(0, market("alice", "Diamond"));
    }

    @Test
    void buyerLocksOnlyAfterTheSellerAndConfirms() {
        stock("alice", "minecraft:gold_ingot", 1);
        stock("bob", "minecraft:diamond", 1);
        list("bob");
        join("alice");
        host.send("bob", new DepositToOfferC2S(0, 1, true));
        clickSlot(BUYER_X, 0);
        click("Lock");
        assertFalse(shows("Lock Your Offer?"), "the seller has not locked yet");

        host.send("bob", new LockOfferC2S(true));
        // Once bob has locked, Lock asks first: No leaves alice unlocked, Yes moves the session to
        // BOTH_LOCKED.
        click("Lock");
        click("No");
        assertFalse(lastSession("bob").joinerOfferLocked);
        click("Lock");
        click("Yes");
        assertEquals(SessionState.BOTH_LOCKED, lastSession("bob").state);
        assertTrue(shows("Offers locked"));
    }

    @Test
    void sellerLocksAndUnlocksWithoutConfirmation() {
        stock("alice", "minecraft:gold_ingot", 1);
        list("alice");
        join("bob");
        clickSlot(SELLER_X, 0);
        click("Lock");
        assertEquals(SessionState.LISTER_LOCKED, lastSession("bob").state);
        click("Unlock");
        assertEquals(SessionState.NEGOTIATING, lastSession("bob").state);
        assertTrue(shows("Lock"));
    }

    @Test
    void acceptCountsDownAndReturnsToTheTradeTab() throws InterruptedException {
        bothLocked();
        click("Accept");
        assertEquals(SessionState.COMPLETED, lastSession("bob").state);
        assertEquals(1, market("alice", "Diamond"));
        assertEquals(1, market("bob", "Gold Ingot"));
        // Waits 1.1 s before reading the countdown, then the countdown's 5 s before expecting the
        // market screen.
        Thread.sleep(1100);
        assertTrue(shows("ACCEPTED"));
        assertTrue(shows("in 5 seconds..."));
        Thread.sleep(5000);
        // The text is discarded; the call makes the host draw once more before the open screen is
        // read.
        screen();
        assertInstanceOf(CustomMarketScreen.class, open());
        assertTrue(shows("Trade Listings"));
    }

    @Test
    void sellerDeclinesAndNegotiationResumes() {
        bothLocked();
        click("Decline");
        assertEquals(SessionState.NEGOTIATING, lastSession("bob").state);
        assertTrue(shows("Declines: 1 / 3"));
        assertTrue(shows("Lock"));
    }

    @Test
    void coinFlipAskChooseSpinAndResult() throws InterruptedException {
        bothLocked();
        host.send("bob", new RequestCoinflipC2S());
        assertTrue(shows("Coin Flip Request"));
        click("Approve");
        assertTrue(shows("Choose your side!"));
        int[] heads = pos("HEADS");
        click(heads[0] + 5, heads[1] - 20);
        assertTrue(shows("Flipping..."));
        UUID winner = lastSession("bob").coinFlipOverlay.resultWinner;
        // The winner's UUID from bob's sync is matched against alice's to name the winner.
        String winnerName = host.player("alice").m_20148_().equals(winner) ? "alice" : "bob";
        assertEquals(1, market(winnerName, "Diamond"));
        assertEquals(1, market(winnerName, "Gold Ingot"));

        // A tick after 4.1 s closes the session, but alice's screen stays to show the result after
        // 2 s more, then gives way to the market screen 3.1 s later.
        Thread.sleep(4100);
        host.exec("tick");
        assertEquals(SessionState.CLOSED, lastSession("bob").state);
        assertInstanceOf(TradeSessionScreen.class, open(), "the result shows before the screen closes");
        Thread.sleep(2000);
        assertTrue(shows(winnerName.equals("alice") ? "YOU WIN!" : "You Lose..."));
        Thread.sleep(3100);
        screen();
        assertInstanceOf(CustomMarketScreen.class, open());
    }

    @Test
    void chatSendsTypedLinesButNotBlankOnes() {
        list("bob");
        join("alice");
        click("Type a message...");
        // Only spaces plus Enter sends nothing to bob; the three backspaces then clear those
        // spaces.
        host.exec("type    ");
        host.exec("key enter");
        assertFalse(host.received("bob").stream().anyMatch(p -> p instanceof TradeChatAppendS2C));
        for (int i = 0; i < 3; i++) {
            host.exec("key backspace");
        }
        host.exec("type hello bob");
        host.exec("key enter");
        host.send("bob", new TradeChatSendC2S("hi alice"));
        assertTrue(host.received("bob").stream().anyMatch(p -> p instanceof TradeChatAppendS2C c
                && c.getSenderName().equals("alice") && c.getMessage().equals("hello bob")));
        assertTrue(shows("hello bob"));
        assertTrue(shows("hi alice"));
    }

    @Test
    void sellerKicksTheBuyerWhoIsThenBanned() {
        list("alice");
        join("bob");
        click("K");
        assertEquals(SessionState.TERMINATED, lastSession("bob").state);
        assertTrue(shows("Preparing Trade"));
        SyncTradeListingsS2C listings = null;
        // Keeps the last listings packet bob received.
        for (Object p : host.received("bob")) {
            listings = p instanceof SyncTradeListingsS2C l ? l : listings;
        }
        assertTrue(listings.getListings().get(0).isBanned);
    }

    @Test
    void buyerLeavesWithTheCloseButton() {
        list("bob");
        join("alice");
        click("X");
        assertInstanceOf(CustomMarketScreen.class, open());
        assertTrue(shows("Trade Listings"));
        SyncTradeSessionS2C.SessionData bobs = lastSession("bob");
        assertEquals(SessionState.PREPARING, bobs.state);
    }
}
