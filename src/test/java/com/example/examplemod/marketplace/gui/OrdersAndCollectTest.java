package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import org.junit.jupiter.api.Test;

class OrdersAndCollectTest extends MarketGuiHost {

    /** A row's right-hand controls: x from the content's right edge, y from the row's first line. */
    void clickRow(String rowText, int fromRight, int down) {
        int[] row = find(rowText);
        clickAt(layout.contentX + layout.contentW - fromRight, row[1] + down);
    }

    @Test
    void autoFillAndCancelAndCancelAll() {
        int slot = stock("alice", "minecraft:diamond", 10);
        host.send("alice", new CreateSellOrderC2S("minecraft:diamond", slot, 5, 10));
        host.send("alice", new CreateSellOrderC2S("minecraft:diamond", slot, 5, 10));
        list("alice", "minecraft:iron_ingot", 3, 3, 4);
        openMarket();
        click("My Orders");
        assertTrue(shows("(3/20) [2 shown]"));
        assertTrue(shows("diamond x10 (2 orders)"));

        clickRow("diamond x10 (2 orders)", 81, 11); // the Auto Fill box
        assertTrue(shows("10 credits each [AUTO]"));

        clickRow("iron ingot x3", 31, 13); // Cancel
        assertTrue(shows("Unlist Item?"));
        click("Confirm");
        assertEquals(3, market("alice", "minecraft:iron_ingot"));
        assertFalse(shows("iron ingot x3"));

        click("Cancel All");
        assertTrue(shows("Unlist All?"));
        host.exec("key escape"); // only the dialog closes
        assertFalse(shows("Unlist All?"));
        click("Cancel All");
        click("Confirm");
        assertEquals(10, market("alice", "minecraft:diamond"));
        assertTrue(shows("You have no active listings"));
    }

    @Test
    void collectAPurchaseAndASale() {
        list("bob", "minecraft:diamond", 5, 5, 10);
        openMarket();
        frame();
        clickCell(0);
        click("+");
        click("Buy");
        click("Collect");
        assertTrue(shows("Paid: 20 credits"));
        clickRow("PURCHASE", 43, 14);
        assertEquals(2, market("alice", "minecraft:diamond"));
        assertTrue(shows("[DONE]"));

        host.exec("client bob");
        host.exec("bob: /market");
        click("Collect");
        assertTrue(shows("Earned: 20 credits"));
        clickRow("SOLD", 43, 14);
        assertTrue(shows("[DONE]"));
        assertTrue(host.exec("bob: /credits").contains("You have 20 credits."));
    }

    @Test
    void sevenDayStatsShowInTheFocusAndTheListDialog() {
        list("bob", "minecraft:diamond", 5, 5, 20);
        openMarket();
        frame();
        clickCell(0);
        click("+");
        click("Buy"); // a sale of 2 at 20
        assertTrue(shows("7d Avg Sold: 20 credits"), frame());

        stock("alice", "minecraft:diamond", 4);
        click("Sell");
        click("List");
        assertTrue(shows("7d Avg: 20 cr (base item)"), frame());
        click("Use Avg");
        click("Max");
        assertTrue(shows("Total: 80 credits"));
    }

    @Test
    void collectListDoesNotScrollWhenEveryRowFits() {
        int slot = stock("bob", "minecraft:diamond", 9);
        for (int i = 0; i < 9; i++) host.send("bob", new CreateSellOrderC2S("minecraft:diamond", slot, 1, 10));
        host.send("alice", new MultiSellerPurchaseC2S("minecraft:diamond", 9, 10)); // 9 purchases, 9 rows fit
        openMarket();
        click("Collect");
        int[] first = find("PURCHASE");
        host.exec("scroll " + (first[0] + 20) + " " + (first[1] + 10) + " -1");
        assertEquals(9, frame().split("PURCHASE", -1).length - 1, "all 9 rows still shown");
    }
}
