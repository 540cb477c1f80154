package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BrowseTabTest extends MarketGuiHost {

    /** Diamonds from bob (5 @ 10) and carol (5 @ 12), a sword from bob at 5000: more than alice has. */
    void twoSellers() {
        host.exec("login carol");
        list("bob", "minecraft:diamond", 5, 5, 10);
        list("carol", "minecraft:diamond", 5, 5, 12);
        list("bob", "minecraft:diamond_sword", 1, 1, 5000);
        openMarket();
        frame();
    }

    void selectDiamond() {
        clickCell(0);
        if (!shows("Diamond Sword")) return;
        clickCell(1);
    }

    void plus(int times) {
        for (int i = 0; i < times; i++) click("+");
    }

    @Test
    void buyFromOneSellerThenAcrossSellers() {
        twoSellers();
        selectDiamond();
        assertTrue(shows("10 available"));
        assertTrue(shows("Sellers (2)"));
        assertTrue(shows("1 / 10"));

        click("carol"); // that seller's row, at its price
        click("Buy");
        assertTrue(shows("Credits: 988"), frame());
        assertNotNull(find("x4"), "carol has 4 left");

        plus(2); // cheapest row again (bob), within his 5
        assertTrue(shows("3 / 9"));
        click("Buy");
        assertTrue(shows("Credits: 958"), frame());

        plus(2); // the quantity stays at 3 after a buy: 5 of 6, bob's 2 at 10, then 3 of carol's at 12
        assertTrue(shows("5 / 6"));
        click("Buy");
        assertTrue(shows("Credits: 902"), frame());
        assertTrue(shows("1 available"));
        assertTrue(shows("Sellers (1)"));
    }

    @Test
    void categoryFilterShowsOnlyMatchingItems() {
        twoSellers();
        clickCategory(2); // Combat: only the sword
        frame();
        clickCell(0);
        assertTrue(shows("Diamond Sword"));
        assertTrue(shows("1 available"));
        clickCategory(4); // Materials: only the diamond
        frame();
        clickCell(1);
        assertTrue(shows("Select an item"), "no second cell");
        clickCell(0);
        assertTrue(shows("10 available"));
    }

    @Test
    void notEnoughCreditsIsRefusedBeforeSending() {
        twoSellers();
        clickCategory(2);
        frame();
        clickCell(0);
        click("Buy");
        assertTrue(host.messages("alice").contains("Sorry, you don't have enough credits for this purchase!"));
        assertTrue(host.messages("alice").contains("Need: 5000 cr | Have: 1000 cr"));
        assertTrue(shows("1 available"), "nothing was bought");
        assertTrue(shows("Credits: 1000"));
    }
}
