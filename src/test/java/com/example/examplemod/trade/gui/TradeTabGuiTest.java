/*
 * Drives alice's market Trade tab through host commands and checks the listings shown, the
 * TradeData the server holds and the screen that opens, while bob and carol act through packets
 * and commands.
 */
package com.example.examplemod.trade.gui;

import static org.junit.jupiter.api.Assertions.*;

import com.example.examplemod.marketplace.gui.CustomMarketScreen;
import com.example.examplemod.trade.TradeData;
import com.example.examplemod.trade.TradeListing;
import com.example.examplemod.trade.TradeSession;
import com.example.examplemod.trade.network.LeaveTradeC2S;
import org.junit.jupiter.api.Test;

/** The listings, creating, joining and cancelling a listing, on alice's market Trade tab. */
class TradeTabGuiTest extends TradeGuiTestBase {

    /**
     * Fetched anew on each call, so assertions see the server's current listings.
     */
    TradeData data() {
        return TradeData.get(host.server().m_129783_());
    }

    @Test
    void tabListsListingsWithTheirState() {
        host.exec("login carol");
        list("bob");
        // carol fills bob's one buyer place, so the row shows 1/1 and Full and offers no Join.
        join("carol");
        openTradeTab();
        assertTrue(shows("bob deal"));
        assertTrue(shows("by bob"));
        assertTrue(shows("1/1"));
        assertTrue(shows("Full"));
        assertFalse(shows("Join"));
        int[] row = pos("bob deal");
        host.exec("scroll " + row[0] + " " + row[1] + " -1");
        assertTrue(shows("bob deal"), "a list that fits never scrolls");

        // After carol leaves through her packet the tab shows 0/1 and Join again.
        host.send("carol", new LeaveTradeC2S());
        assertTrue(shows("0/1"));
        assertTrue(shows("Join"));
    }

    @Test
    void createListingFromTheTabWithAnIconFromTheMarketInventory() {
        stock("alice", "minecraft:diamond", 3);
        stock("alice", "minecraft:gold_ingot", 2);
        openTradeTab();
        click("+ Create");
        int[] name = pos("Name:");
        // The dialog origin is derived from the Name label at (10, 28) inside it; later clicks are
        // offsets from it.
        int dx = name[0] - 10;
        int dy = name[1] - 28;
        click("Create");
        assertTrue(shows("Create Trade Listing"), "an empty name is refused, the dialog stays");
        assertTrue(data().getListings().isEmpty());

        host.exec("type Gold for sale");
        // (20, 80) is the description field; after ? opens the icon picker, (63, 77) hits its
        // second cell, the gold ingot stocked after the diamonds.
        click(dx + 20, dy + 80);
        host.exec("type two ingots");
        click("?");
        click(dx + 38 + 20 + 5, dy + 72 + 5);
        assertTrue(shows("Gold Ingot"));
        click("Create");

        TradeListing listing = data().getListings().iterator().next();
        assertEquals("Gold for sale", listing.getName());
        assertEquals("two ingots", listing.getDescription());
        assertEquals("Gold Ingot", listing.getIconStack().m_41786_().getString());
        assertEquals(2, market("alice", "Gold Ingot"), "the icon takes nothing");
        assertInstanceOf(TradeSessionScreen.class, open());
        assertTrue(shows("Preparing Trade"));
        // Creating a listing sends other players a message containing Join Here.
        assertTrue(host.messages("bob").stream().anyMatch(m -> m.contains("Join Here")));
    }

    @Test
    void joinFromTheTabOpensTheTradeScreen() {
        list("bob");
        openTradeTab();
        click("Join");
        assertInstanceOf(TradeSessionScreen.class, open());
        assertTrue(shows("Trading with bob"));
        assertEquals(TradeSession.SessionState.NEGOTIATING, lastSession("bob").state);
        assertEquals("alice", lastSession("bob").joinerName);
    }

    @Test
    void listerClosesWithEscThenCancelsFromTheTab() {
        list("alice");
        assertInstanceOf(TradeSessionScreen.class, open());
        // Escape while preparing returns alice to the market screen, where Cancel then removes the
        // listing.
        host.exec("key escape");
        assertInstanceOf(CustomMarketScreen.class, open());
        assertTrue(shows("alice deal"), "closing while preparing keeps the listing");
        click("Cancel");
        assertTrue(data().getListings().isEmpty());
        assertTrue(shows("No trade listings"));
    }
}
