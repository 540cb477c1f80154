/*
 * Drives the market screen through the host: it opens from the inventory button and from /market,
 * switches tabs, keeps its tab across a resize, and reads credits live. Each test starts from
 * MarketGuiHost's setup, where alice is the client with 1000 credits and bob is online. Assertions
 * run only after frame() has let the server's answers reach the screen.
 */
package com.example.examplemod.marketplace.gui;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import org.junit.jupiter.api.Test;

class MarketScreenTest extends MarketGuiHost {

    @Test
    void inventoryButtonOpensTheMarketWithAnEmptyCursorAndDepositsWhileCarrying() {
        host.exec("give alice minecraft:diamond 3");
        host.exec("inventory");
        InventoryScreen inv = (InventoryScreen) screen();
        frame(); // the button takes its place on the first frame
        // The click point sits 9 px right and 9 px down from the button's corner at (guiLeft + 8,
        // guiTop + 166), which is taken as its centre.
        int bx = inv.getGuiLeft() + 8 + 9, by = inv.getGuiTop() + 166 + 9;

        // With the diamonds on the cursor, the click should deposit them rather than switch
        // screens. So the same InventoryScreen instance stays open and the market inventory holds
        // all 3.
        host.exec("carry 0");
        clickAt(bx, by);
        assertSame(inv, screen(), "carrying: the release deposits instead of opening");
        assertEquals(3, market("alice", "minecraft:diamond"));

        // The cursor is now empty, so the same click opens the market instead.
        clickAt(bx, by);
        assertInstanceOf(CustomMarketScreen.class, screen());
        assertNotNull(find("Credits: 1000"));
        assertNotNull(find("Browse"));
    }

    @Test
    void marketCommandOpensTheScreenAndTheConsoleIsRefused() {
        // A command with no player behind it is refused.
        assertTrue(host.exec("/market").contains("Only players can use this command"));
        openMarket();
        assertInstanceOf(CustomMarketScreen.class, screen());
        assertNotNull(find("Marketplace"));
    }

    @Test
    void tabsSwitchAndEscCloses() {
        openMarket();
        click("My Orders");
        assertTrue(shows("Your Active Orders"));
        click("Collect");
        assertTrue(shows("Purchases & Sales"));
        assertFalse(shows("Your Active Orders"));
        click("Trade");
        assertTrue(shows("Trade Listings"));
        click("Browse");
        assertTrue(shows("Sellers (0)"));
        // Escape from the Browse tab closes the whole screen and leaves no screen open.
        host.exec("key escape");
        assertNull(screen());
    }

    @Test
    void startingTabIsAppliedAtInitAndAResizeKeepsTheActiveTab() {
        Minecraft mc = Minecraft.m_91087_();
        CustomMarketScreen market = new CustomMarketScreen(mc.f_91074_);
        // The starting tab has to be set before the screen is shown, because it is applied when
        // the screen initialises.
        market.setStartingTab(CustomMarketScreen.Tab.TRADE); // as the trade screen does on close
        mc.m_91152_(market);
        assertTrue(shows("Trade Listings"));
        click("My Orders");
        // The resize re-runs the screen's setup, but the active tab (My Orders) is kept rather
        // than reset to the starting Trade tab.
        market.m_6575_(mc, 800, 450);
        assertTrue(shows("Your Active Orders"));
    }

    @Test
    void headerAndBuyCheckReadCreditsLiveWhileTheScreenIsOpen() {
        list("bob", "minecraft:diamond_sword", 1, 1, 3000);
        openMarket();
        frame();
        clickCell(0);
        // The credits are added after the screen opened. The header still shows 6000, and the 3000
        // purchase goes through without the refusal message, leaving 3000.
        host.exec("/credits add alice 5000"); // arrives while Browse is open
        assertTrue(shows("Credits: 6000"));
        click("Buy");
        assertTrue(shows("Credits: 3000"), frame());
        assertFalse(host.messages("alice").contains("Sorry, you don't have enough credits for this purchase!"));
    }
}
