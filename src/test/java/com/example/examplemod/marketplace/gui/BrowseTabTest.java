package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import net.minecraft.network.chat.Component;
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

        // a grid scrolled down, then filtered to one item: that item is drawn in the first cell
        for (int s = 0; s < 10; s++) {
            host.exec("login seller" + s);
            for (int i = 0; i < 20; i++) {
                host.exec("give seller" + s + " minecraft:diamond 1");
                host.player("seller" + s).m_150109_().m_8020_(0).m_41714_(Component.m_237113_("Gem " + s + "-" + i));
                host.send("seller" + s, new DepositPlayerSlotToMarketC2S(0));
                host.send("seller" + s, new CreateSellOrderC2S("minecraft:diamond", 0, 1, 1));
            }
        }
        clickCategory(0); // All: 202 items, more than the grid shows
        frame();
        host.exec("scroll " + (layout.leftColX + 20) + " " + (layout.contentY + 20) + " -20");
        clickCategory(2);
        frame();
        clickCell(0);
        assertTrue(shows("1 available"), frame());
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
