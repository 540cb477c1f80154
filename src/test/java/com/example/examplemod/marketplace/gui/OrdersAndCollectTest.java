/*
 * Tests the My Orders and Collect tabs against the server's real order data. Orders are created
 * with the mod's own packets and read back through MarketData. The tests check grouped rows, the
 * Auto Fill toggle, cancel dialogs, collecting purchases and sales, and seven-day price stats.
 * Some tests push their own sync or unlist orders while a dialog or scroll is active, to check
 * that the drawn list follows the new data.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.UnlistOrderC2S;
import java.util.Comparator;
import java.util.List;
import org.junit.jupiter.api.Test;

class OrdersAndCollectTest extends MarketGuiHost {

    /** A row's right-hand controls: x from the content's right edge, y from the row's first line. */
    void clickRow(String rowText, int fromRight, int down) {
        // Row controls are right-aligned, so x is measured leftward from the content area's right
        // edge and y down from the row text's top. For example, (31, 13) hits a row's Cancel
        // button.
        int[] row = find(rowText);
        clickAt(layout.contentX + layout.contentW - fromRight, row[1] + down);
    }

    @Test
    void autoFillAndCancelAndCancelAll() {
        int slot = stock("alice", "minecraft:diamond", 10);
        // Two orders of 5 at the same price from one slot of 10 are drawn as a single group,
        // "diamond x10 (2 orders)". With the iron order that makes 3 orders in 2 rows.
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
        // Escape here closes only the confirmation dialog, and the orders tab stays open.
        host.exec("key escape"); // only the dialog closes
        assertFalse(shows("Unlist All?"));
        click("Cancel All");
        click("Confirm");
        assertEquals(10, market("alice", "minecraft:diamond"));
        assertTrue(shows("You have no active listings"));
    }

    List<MarketOrder> aliceOrders() {
        // Reads alice's orders straight from the server's MarketData by her UUID, independent of
        // what the client draws.
        return MarketData.get(host.player("alice").m_284548_()).getPlayerOrders(host.player("alice").m_20148_());
    }

    @Test
    void ordersListFollowsASyncUnderTheDialogAndTheScroll() {
        list("alice", "minecraft:iron_ingot", 1, 1, 7);
        int slot = stock("alice", "minecraft:diamond", 2);
        host.send("alice", new CreateSellOrderC2S("minecraft:diamond", slot, 1, 10));
        host.send("alice", new CreateSellOrderC2S("minecraft:diamond", slot, 1, 10));
        openMarket();
        click("My Orders");
        frame(); // the tab's own request is answered
        List<MarketOrder> ironFirst = aliceOrders();
        // The sort key is false for iron and true otherwise, and false sorts first, so the iron
        // order leads the list.
        ironFirst.sort(Comparator.comparing(o -> !o.getItemId().contains("iron")));
        // This sync makes iron the first row, so the Cancel click below is known to hit it.
        NetworkHandler.sendToPlayer(host.player("alice"), new SyncMyOrdersS2C(ironFirst));
        clickRow("iron ingot x1", 31, 13); // Cancel on the first row
        assertTrue(shows("Unlist Item?"));
        host.exec("/credits add bob 10");
        // Bob buys the iron while the dialog is open, and the resulting sync removes that row.
        // Confirm must not then unlist a diamond order, so 2 orders remain.
        host.send("bob", new BuyOrderC2S(ironFirst.get(0).getOrderId(), 1)); // the sync drops the iron row
        click("Confirm");
        assertEquals(2, aliceOrders().size(), "the diamonds stay listed");

        // scrolled down, then unlisted until every group fits: all of them are drawn again
        for (int price = 101; price <= 118; price++) list("alice", "minecraft:gold_ingot", 1, 1, price);
        // 18 gold orders (prices 101 to 118) overflow the list, so the view can be scrolled down
        // from the first row.
        int[] row = find("credits each");
        host.exec("scroll " + row[0] + " " + row[1] + " -20");
        for (MarketOrder order : aliceOrders()) {
            // Unlisting prices 106 to 118 removes 13 orders and leaves 101 to 105. That is 5 gold
            // rows plus the diamond group, 6 rows in all.
            if (order.getPricePerUnit() > 105) host.send("alice", new UnlistOrderC2S(order.getOrderId()));
        }
        // Splitting with limit -1 keeps trailing pieces, so length - 1 equals the number of times
        // the text occurs.
        assertEquals(6, frame().split("credits each", -1).length - 1, "5 gold rows and the diamonds");
    }

    @Test
    void collectAPurchaseAndASale() {
        list("bob", "minecraft:diamond", 5, 5, 10);
        openMarket();
        frame();
        clickCell(0);
        // One "+" raises the quantity from 1 to 2, so 2 × 10 = 20 credits are paid.
        click("+");
        click("Buy");
        click("Collect");
        assertTrue(shows("Paid: 20 credits"));
        clickRow("PURCHASE", 43, 14);
        assertEquals(2, market("alice", "minecraft:diamond"));
        assertTrue(shows("[DONE]"));

        // Bob received no credits in setup, so collecting the 20-credit sale leaves him exactly
        // 20.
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
        // The 4 diamonds just stocked are what the List dialog sells.
        assertTrue(shows("7d Avg: 20 cr (base item)"), frame());
        click("Use Avg");
        click("Max");
        // 80 = 4 × 20: "Use Avg" sets the price to the 20-credit average, and "Max" takes all 4.
        assertTrue(shows("Total: 80 credits"));
    }

    @Test
    void collectListDoesNotScrollWhenEveryRowFits() {
        int slot = stock("bob", "minecraft:diamond", 9);
        for (int i = 0; i < 9; i++) host.send("bob", new CreateSellOrderC2S("minecraft:diamond", slot, 1, 10));
        // Nine single-item orders from bob become nine PURCHASE rows, few enough to all fit
        // without scrolling.
        host.send("alice", new MultiSellerPurchaseC2S("minecraft:diamond", 9, 10)); // 9 purchases, 9 rows fit
        openMarket();
        click("Collect");
        int[] first = find("PURCHASE");
        host.exec("scroll " + (first[0] + 20) + " " + (first[1] + 10) + " -1");
        assertEquals(9, frame().split("PURCHASE", -1).length - 1, "all 9 rows still shown");
    }
}
