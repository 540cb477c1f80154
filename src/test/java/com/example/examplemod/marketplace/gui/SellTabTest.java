/*
 * Drives the market screen's Sell tab through the GUI helpers inherited from MarketGuiHost. Each
 * test stocks alice's market inventory, opens the tab, clicks text it finds on screen, then checks
 * what is drawn, which chat messages arrive and how the market inventory changes. The tests cover
 * the deposit popup and withdrawing, the sell-order dialog's Max and percent buttons and its
 * refusals, Escape closing the dialog before the screen, and a click on a button that lies under
 * the open dialog.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SellTabTest extends MarketGuiHost {

    /**
     * The Sell tab is only reachable once the market screen is open, so openMarket has to run
     * before the tab click.
     */
    void openSell() {
        openMarket();
        click("Sell");
    }

    /** The dialog's price field lies 90 px right of its label. */
    void typePrice(String digits) {
        int[] p = find("Price each:");
        clickAt(p[0] + 95, p[1]);
        // Ten backspaces clear the field's old content, such as a price left by an earlier dialog,
        // so the typed digits replace it rather than append to it.
        for (int i = 0; i < 10; i++) host.exec("key backspace");
        // An empty string types nothing and leaves the price blank, which the missing-price check
        // relies on.
        if (!digits.isEmpty()) host.exec("type " + digits);
    }

    @Test
    void depositPopupAndWithdraw() {
        stock("alice", "minecraft:diamond", 10);
        host.exec("give alice minecraft:iron_ingot 20");
        openSell();
        assertTrue(shows("Diamond"), frame());
        click("Deposit Items");
        assertTrue(shows("Deposit Items to Market"));
        click("My Orders"); // outside the popup: closes it, and the tab stays (the tab gets clicks first)
        assertFalse(shows("Deposit Items to Market"));
        assertFalse(shows("Your Active Orders"));
        click("Deposit Items");
        // The "20" label is the iron ingot count in the popup's slot grid; clicking 4 px up and
        // left of it hits that slot and deposits all 20.
        int[] count = find("20");
        clickAt(count[0] - 4, count[1] - 4);
        assertEquals(20, market("alice", "minecraft:iron_ingot"));
        int[] title = find("Deposit Items to Market");
        clickAt(title[0] + 158, title[1] + 3); // the popup's X, 18 px in from its right edge
        assertFalse(shows("Deposit Items to Market"));

        // The row's withdraw X sits at the content's left edge, 9 px below the item name's text
        // position.
        int[] iron = find("Iron Ingot");
        clickAt(layout.contentX + 11, iron[1] + 9); // its red X
        assertEquals(0, market("alice", "minecraft:iron_ingot"));
        // All 20 ingots come back to player slot 0, the slot the deposit emptied, and the
        // diamonds' x10 row is still listed.
        assertEquals(20, host.player("alice").m_150109_().m_8020_(0).m_41613_());
        assertFalse(shows("Iron Ingot"));
        assertTrue(shows("x10"));

        // scrolled down, then withdrawn until the list fits: the top row (the diamonds) shows again
        stock("alice", "minecraft:iron_ingot", 1);
        // Thirty stacks of gold plus the iron add enough rows to make the list scroll, while the
        // diamonds keep the top row.
        for (int i = 0; i < 30; i++) stock("alice", "minecraft:gold_ingot", 64);
        int[] diamond = find("x10");
        host.exec("scroll " + (diamond[0] + 40) + " " + diamond[1] + " -30");
        assertFalse(shows("x10"));
        // Withdrawing 64 from each of slots 1 to 32 removes the iron and gold but not the
        // diamonds; the list then fits on one page, so the scroll offset has to return to the top
        // for x10 to show again.
        for (int slot = 1; slot < 33; slot++) host.send("alice", new com.example.examplemod.network.WithdrawMarketSlotC2S(slot, 64));
        assertTrue(shows("x10"), frame());
    }

    @Test
    void listDialogWithMaxPercentButtonsAndItsChecks() {
        stock("alice", "minecraft:diamond", 10);
        openSell();
        click("List");
        assertTrue(shows("Create Sell Order"));
        // "/ 10" is the most that can be listed: all 10 diamonds held.
        assertTrue(shows("/ 10"));
        click("Max");
        assertTrue(shows("10"));
        typePrice("");
        // Max fills the quantity but the price is blank, so Create answers with a chat message and
        // lists nothing.
        click("Create");
        assertTrue(host.messages("alice").contains("Enter a quantity and a price"));

        click("List");
        click("Max");
        typePrice("100");
        click("+10%");
        assertTrue(shows("110"));
        click("-10%");
        // The -10% button works on the current 110, giving 99 and not 100; the total is then 10 ×
        // 99 = 990.
        assertTrue(shows("99"));
        assertTrue(shows("Total: 990 credits"));
        click("Create");
        // Creating the order takes all 10 diamonds out of the market inventory.
        assertEquals(0, market("alice", "minecraft:diamond"));
        click("My Orders");
        assertTrue(shows("(1/20)"), frame());
        assertTrue(shows("99 credits each"));
    }

    @Test
    void listDialogRefusesTooManyAndZeroPriceAndEscClosesOnlyTheDialog() {
        stock("alice", "minecraft:diamond", 10);
        openSell();
        click("List");
        int[] q = find("Quantity:");
        // The quantity field lies 95 px right of its label, like the price field. 11 is one more
        // than the 10 held, just past the allowed 1 to 10.
        clickAt(q[0] + 95, q[1]);
        host.exec("key backspace");
        host.exec("type 11");
        click("Create");
        assertTrue(host.messages("alice").contains("Quantity must be between 1 and 10"));
        click("List");
        typePrice("0");
        click("Create");
        assertTrue(host.messages("alice").contains("Price must be greater than 0"));
        // Neither refused Create moved anything, so all 10 diamonds remain.
        assertEquals(10, market("alice", "minecraft:diamond"));

        click("List");
        // The first Escape closes only the dialog and the screen stays open; the second closes the
        // screen itself.
        host.exec("key escape");
        assertInstanceOf(CustomMarketScreen.class, screen());
        assertFalse(shows("Create Sell Order"));
        host.exec("key escape");
        assertNull(screen());
    }

    @Test
    void stallButtonUnderTheOpenOrderDialogStaysShut() {
        stock("alice", "minecraft:diamond", 10);
        openSell();
        // The stall button's position is read before the dialog opens and covers it.
        int[] stall = find("Open Stall");
        click("List");
        clickAt(stall[0] + 20, stall[1] + 4); // where the hidden stall button lies
        assertFalse(shows("Open Your Stall"));
        assertTrue(shows("Create Sell Order"));
    }
}
