/*
 * Covers player stalls in the market GUI. One test opens, renames and closes a stall from the Sell
 * tab and checks the chat confirmations. The other sets up bob's stall and orders with packets and
 * the list helper, then browses the stalls category, opens bob's stall card and buys there,
 * checking that the stall view lists and sells only bob's rows even when another seller is
 * cheaper.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.example.examplemod.network.CreateStallC2S;
import org.junit.jupiter.api.Test;

class StallsTest extends MarketGuiHost {

    @Test
    void openEditAndCloseAStallFromTheSellTab() {
        openMarket();
        click("Sell");
        click("Open Stall");
        assertTrue(shows("Open Your Stall"));
        click("Confirm"); // no name yet: nothing happens
        assertTrue(shows("Open Your Stall"));
        click("Enter stall name...");
        host.exec("type Gem Hut");
        click("Confirm");
        assertTrue(host.messages("alice").contains("Stall 'Gem Hut' created!"));

        click("Edit Stall");
        assertTrue(shows("Edit Your Stall"));
        // Clicking the shown name focuses the name field; three backspaces strip "Hut" and leave
        // "Gem ", so typing Shop gives "Gem Shop", and Enter submits just like Confirm.
        click("Gem Hut");
        for (int i = 0; i < 3; i++) host.exec("key backspace");
        host.exec("type Shop");
        host.exec("key enter");
        assertTrue(host.messages("alice").contains("Stall 'Gem Shop' updated!"));

        click("Edit Stall");
        host.exec("key escape"); // closes only the popup
        assertInstanceOf(CustomMarketScreen.class, screen());
        assertFalse(shows("Edit Your Stall"));
        click("Edit Stall");
        click("Close Stall");
        assertTrue(host.messages("alice").contains("Stall closed!"));
        assertTrue(shows("Open Stall"));
    }

    @Test
    void stallsCategoryShowsCardsAndBuysFromThatSellerOnly() {
        host.exec("login carol");
        // bob gets a stall by packet; carol logs in only to hold a cheaper rival diamond order.
        host.send("bob", new CreateStallC2S(StallStyle.BLUE, "Bob Gems"));
        list("bob", "minecraft:diamond", 5, 5, 10);
        list("bob", "minecraft:diamond", 5, 5, 12);
        list("carol", "minecraft:diamond", 5, 5, 8); // cheaper, but carol has no stall
        openMarket();
        frame();
        // Category 1 is the one that lists stalls; the frame before it lays the screen out.
        clickCategory(1);
        assertTrue(shows("1 stall"));
        assertTrue(shows("Bob Gems"));
        // Two listings counts bob's two orders; carol's is left out because she has no stall.
        assertTrue(shows("2 listings"));

        click("Bob Gems");
        assertTrue(shows("bob's Stall"));
        int[] qty = find("10"); // the stall's diamonds, 10 in all
        clickAt(qty[0], qty[1] - 10); // hover the slot, then click it
        frame();
        clickAt(qty[0], qty[1] - 10);
        assertTrue(shows("1 / 10"), frame()); // the panel counts only bob's rows
        // Sellers (2) counts bob's two price rows, at 10 and 12.
        assertTrue(shows("Sellers (2)"));
        assertFalse(shows("carol"));

        for (int i = 0; i < 2; i++) click("+");
        click("Buy"); // 3 of bob's 5 at 10; the refresh keeps the stall to bob's rows
        // 1000 − 3 × 10 = 970.
        assertTrue(shows("Credits: 970"), frame());
        // The quantity stays at 3, and 7 = 10 − 3 remain in bob's rows.
        assertTrue(shows("3 / 7"), frame());
        assertFalse(shows("carol"));
        click("Buy"); // 3 again: bob's last 2 at 10, then 1 of his at 12
        // 970 − (2 × 10 + 1 × 12) = 938.
        assertTrue(shows("Credits: 938"), frame());
        click("< Back");
        assertTrue(shows("Bob Gems"));
    }
}
