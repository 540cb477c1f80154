/*
 * Runs the player market end to end on a host server with alice, bob and carol logged in and bob
 * as the client, so the static client caches checked here show bob's view. Items reach the market
 * inventory through deposit, are listed with CreateSellOrderC2S, and are bought with BuyOrderC2S
 * or MultiSellerPurchaseC2S. They are then collected separately: the buyer collects the items and
 * the seller the credits. Server state is read straight from MarketData, PurchaseData and
 * CreditsManager, and each refusal is checked by the exact last chat line the player got.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.PurchaseData;
import com.example.examplemod.marketplace.TransactionValidator;
import com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker;
import com.example.examplemod.marketplace.network.OpenMarketScreenPacket;
import com.example.examplemod.marketplace.stalls.StallStyle;
import com.example.examplemod.network.BuyFailedS2C;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.BuyResultS2C;
import com.example.examplemod.network.CloseStallC2S;
import com.example.examplemod.network.CollectPurchaseC2S;
import com.example.examplemod.network.CollectSalesC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.CreateStallC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.RequestSoldStatsC2S;
import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCollectDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.network.SyncOwnStallS2C;
import com.example.examplemod.network.SyncSoldStatsS2C;
import com.example.examplemod.network.ToggleAutoStockC2S;
import com.example.examplemod.network.UnlistOrderC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;

import host.Host;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Listing, buying, unlisting, auto-stock, collecting, sold stats, purge, stalls; bob is the client. */
class MarketTradeTest {
    static final String DIAMOND = "minecraft:diamond";

    @TempDir
    Path dir;
    Host host;

    @BeforeEach
    void start() {
        host = Host.start(dir);
        for (String p : List.of("alice", "bob", "carol")) host.exec("login " + p);
        host.exec("client bob");
    }

    @AfterEach
    void stop() {
        host.stop();
    }

    /**
     * Gives the items, then deposits every non-empty slot among the first 36, so anything already
     * held is moved too.
     */
    void deposit(String name, String item, int count) {
        host.exec("give " + name + " " + item + " " + count);
        for (int slot = 0; slot < 36; slot++) {
            if (!host.player(name).m_150109_().m_8020_(slot).m_41619_()) {
                host.send(name, new DepositPlayerSlotToMarketC2S(slot));
            }
        }
    }

    MarketData market() {
        return MarketData.get(host.player("alice").m_284548_());
    }

    List<MarketOrder> orders(String name) {
        return market().getPlayerOrders(host.player(name).m_20148_());
    }

    /**
     * Lists diamonds from the market inventory and returns the player's newest order by creation
     * time.
     */
    MarketOrder list(String name, int qty, long price) {
        host.send(name, new CreateSellOrderC2S(DIAMOND, 0, qty, price));
        List<MarketOrder> all = orders(name);
        all.sort(java.util.Comparator.comparingLong(MarketOrder::getCreatedTime));
        return all.get(all.size() - 1);
    }

    /**
     * Reads the server-side balance, not bob's client cache.
     */
    long credits(String name) {
        return CreditsManager.get(host.player(name).m_284548_()).getCredits(host.player(name).m_20148_());
    }

    int diamonds(String name) {
        return MarketInventoryTest.count(MarketInventoryCapability.getMarketInventory(host.player(name)), DIAMOND);
    }

    String last(String name) {
        return MarketInventoryTest.last(host.messages(name));
    }

    Object lastReceived(String name) {
        List<Object> got = host.received(name);
        return got.get(got.size() - 1);
    }

    List<CompoundTag> purchases(String name) {
        return PurchaseData.get(host.player(name).m_284548_()).getPlayerPurchases(host.player(name).m_20148_());
    }

    @Test
    void listFromTheMarketInventoryWithItsChecksAndTheTwentyListingLimit() {
        // Listing 10 takes them out of the market inventory at once, leaving 64 - 10 = 54.
        deposit("alice", DIAMOND, 64);
        long version = MarketDataFreshnessTracker.getSyncVersion();
        MarketOrder order = list("alice", 10, 5);
        assertEquals(10, order.getQuantity());
        assertEquals(54, diamonds("alice"));
        assertTrue(last("alice").startsWith("✓ Listed 10x"));
        // Carol, who is not the client, must get a browse sync, and bob's client cache must hold
        // the new order under its id.
        assertTrue(lastReceived("carol") instanceof SyncBrowseDataS2C);
        ListTag browse = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        assertEquals(1, browse.size());
        assertEquals(order.getOrderId(), browse.m_128728_(0).m_128461_("orderId"));
        // The freshness tracker's version must rise, and the data must not count as stale right
        // after the sync.
        assertTrue(MarketDataFreshnessTracker.getSyncVersion() > version);
        assertFalse(MarketDataFreshnessTracker.isStale());

        // Each refused listing (a zero price, 60 of 54, an item not held, 2 of a non-stackable
        // sword) must leave the order count at 1.
        host.send("alice", new CreateSellOrderC2S(DIAMOND, 0, 5, 0));
        assertEquals("Price must be positive!", last("alice"));
        host.send("alice", new CreateSellOrderC2S(DIAMOND, 0, 60, 5));
        assertTrue(last("alice").startsWith("Invalid quantity! You only have 54"));
        host.send("alice", new CreateSellOrderC2S("minecraft:emerald", 0, 1, 5));
        assertEquals("Item not found in market inventory!", last("alice"));
        deposit("alice", "minecraft:diamond_sword", 1);
        host.send("alice", new CreateSellOrderC2S("minecraft:diamond_sword", 1, 2, 5));
        assertEquals("Non-stackable items can only be listed with quantity 1!", last("alice"));
        assertEquals(1, orders("alice").size());

        // 19 more single listings reach the limit of 20 and use 19 diamonds: 54 - 19 = 35. The
        // 21st is refused and takes none.
        for (int i = 0; i < 19; i++) list("alice", 1, 5);
        assertEquals(20, orders("alice").size());
        host.send("alice", new CreateSellOrderC2S(DIAMOND, 0, 1, 5));
        assertEquals("You can only have 20 active listings at a time!", last("alice"));
        assertEquals(35, diamonds("alice"));

        // a sold-out listing frees its slot
        host.exec("/credits add bob 5");
        host.send("bob", new BuyOrderC2S(orders("alice").stream().filter(o -> o.getQuantity() == 1).findFirst().get().getOrderId(), 1));
        list("alice", 1, 5);
        assertEquals(20, orders("alice").size());
        assertEquals(34, diamonds("alice"));
    }

    @Test
    void buyOneOrderAndCheapestFirstAcrossSellersWithResultsShown() {
        deposit("alice", DIAMOND, 64);
        deposit("carol", DIAMOND, 64);
        MarketOrder aliceOrder = list("alice", 10, 5);
        MarketOrder carolOrder = list("carol", 10, 3);
        host.exec("/credits add bob 200");

        // 4 at 5 each costs 20, so bob goes from 200 to 180, and the purchase record names alice
        // as the seller.
        host.send("bob", new BuyOrderC2S(aliceOrder.getOrderId(), 4));
        assertEquals(180, credits("bob"));
        assertEquals(6, aliceOrder.getRemainingQuantity());
        assertEquals("✓ Purchased 4x Diamond for 20 credits!", last("bob"));
        assertEquals("✓ Sold 4 items for 20 credits!", last("alice"));
        CompoundTag record = purchases("bob").get(0);
        assertEquals(host.player("alice").m_20148_(), record.m_128342_("seller"));
        assertEquals(4, record.m_128454_("quantity"));
        assertEquals(20, record.m_128454_("totalPrice"));
        // Bob's client collect cache now holds that one purchase.
        assertEquals(1, SyncCollectDataS2C.ClientCollectDataCache.getPurchases().size());

        // Buying 12 at no more than 5 each fills the cheapest first: all 10 of carol's at 3 (30),
        // then 2 of alice's at 5 (10). Bob pays 40, carol's order is removed, and alice's drops
        // from 6 to 4.
        host.send("bob", new MultiSellerPurchaseC2S(DIAMOND, 12, 5));
        assertEquals(140, credits("bob"));
        assertNull(market().getOrder(carolOrder.getOrderId()));
        assertEquals(4, aliceOrder.getRemainingQuantity());
        assertEquals(140, SyncCreditsS2C.ClientCreditsCache.getCredits());

        // partial fill: 10 asked, 4 left
        host.send("bob", new MultiSellerPurchaseC2S(DIAMOND, 10, 5));
        // The 4 left cost 20, the last BuyResultS2C reports 4 bought, and alice's emptied order is
        // gone.
        assertEquals(120, credits("bob"));
        BuyResultS2C partial = (BuyResultS2C) host.received("bob").stream().filter(p -> p instanceof BuyResultS2C)
            .reduce((x, y) -> y).get();
        assertEquals(4, partial.getPurchasedQty());
        assertTrue(last("bob").startsWith("Partial fulfillment: bought 4"), last("bob"));
        assertTrue(orders("alice").isEmpty());

        // harmless mistakes: nothing left, an order that is gone, too few credits
        host.send("bob", new MultiSellerPurchaseC2S(DIAMOND, 1, 5));
        assertEquals("No matching items available at that price", last("bob"));
        host.send("bob", new BuyOrderC2S("no-such-order", 1));
        assertEquals("Item no longer available!", last("bob"));
        // The refused buy sends a BuyFailedS2C, and the last packet bob received is a fresh browse
        // sync.
        assertTrue(host.received("bob").stream().anyMatch(p -> p instanceof BuyFailedS2C));
        assertTrue(lastReceived("bob") instanceof SyncBrowseDataS2C);
        MarketOrder pricey = list("carol", 5, 100);
        // 2 at 100 needs 200 against bob's 120, so the single-order buy is refused outright.
        host.send("bob", new BuyOrderC2S(pricey.getOrderId(), 2));
        assertEquals("Insufficient credits! Need 200, have 120", last("bob"));
        // The multi-seller buy of 5 at up to 100 instead takes what bob can pay for: one diamond,
        // leaving him 20.
        host.send("bob", new MultiSellerPurchaseC2S(DIAMOND, 5, 100));
        assertEquals(120 - 100, credits("bob"));
        // An order whose item id does not exist is refused with its own message and costs bob
        // nothing.
        MarketOrder gone = new MarketOrder(host.player("carol").m_20148_(), "carol", MarketOrder.OrderType.SELL, "minecraft:gone", null, 5, 3);
        market().addOrder(gone);
        host.send("bob", new BuyOrderC2S(gone.getOrderId(), 1));
        assertEquals("Item no longer exists!", last("bob"));
        assertEquals(20, credits("bob"));
        host.exec("/credits add alice 1");
        // With 1 credit, and diamonds only at 100, alice's multi-seller buy returns a failed
        // BuyResultS2C and her credit stays.
        host.send("alice", new MultiSellerPurchaseC2S(DIAMOND, 1, 100));
        assertTrue(host.received("alice").stream().anyMatch(p -> p instanceof BuyResultS2C r
            && !r.isSuccess() && r.getMessage().equals("Insufficient credits")));
        assertEquals(1, credits("alice"));
    }

    @Test
    void unlistReturnsItemsAndAutoStockTopsUpOnlyWithTheListedItem() {
        // Of the 20 deposited, 10 are listed and 10 stay in the market inventory.
        deposit("alice", DIAMOND, 20);
        MarketOrder order = list("alice", 10, 5);
        host.send("bob", new UnlistOrderC2S(order.getOrderId()));
        assertEquals("You don't own this order!", last("bob"));

        // With auto-stock on, the 10 left plus the 5 deposited next all go into the order (10 + 15
        // = 25), leaving no diamonds in the market inventory.
        host.send("alice", new ToggleAutoStockC2S(order.getOrderId(), true));
        assertTrue(order.isAutoStock());
        assertEquals("Auto-stock enabled for minecraft:diamond", last("alice"));
        deposit("alice", DIAMOND, 5);
        assertEquals(25, order.getQuantity());
        assertEquals(0, diamonds("alice"));

        // a renamed diamond is a different item: it stays in the market inventory
        host.exec("give alice minecraft:diamond 3");
        host.player("alice").m_150109_().m_8020_(0).m_41714_(net.minecraft.network.chat.Component.m_237113_("Fake"));
        host.send("alice", new DepositPlayerSlotToMarketC2S(0));
        assertEquals(25, order.getQuantity());
        assertEquals(3, diamonds("alice"));

        host.send("alice", new ToggleAutoStockC2S(order.getOrderId(), false));
        assertFalse(order.isAutoStock());
        // With auto-stock off, unlisting returns all 25 to the market inventory: 3 + 25 = 28.
        host.send("alice", new UnlistOrderC2S(order.getOrderId()));
        assertTrue(last("alice").startsWith("✓ Unlisted 25x"));
        assertEquals(28, diamonds("alice"));
        assertTrue(orders("alice").isEmpty());
        host.send("alice", new UnlistOrderC2S(order.getOrderId()));
        assertEquals("Order not found!", last("alice"));

        // An order for an unknown item id cannot be unlisted and stays in MarketData.
        MarketOrder gone = new MarketOrder(host.player("alice").m_20148_(), "alice", MarketOrder.OrderType.SELL, "minecraft:gone", null, 5, 3);
        market().addOrder(gone);
        host.send("alice", new UnlistOrderC2S(gone.getOrderId()));
        assertEquals("Item no longer exists!", last("alice"));
        assertEquals(gone, market().getOrder(gone.getOrderId()));
    }

    @Test
    void buyerCollectsItemsSellerCollectsCreditsAndSoldStatsFollow() {
        // Bob buys 4 of alice's 10 at 5, a purchase worth 20, and both sides later collect it by
        // its id.
        deposit("alice", DIAMOND, 10);
        MarketOrder order = list("alice", 10, 5);
        host.exec("/credits add bob 100");
        host.send("bob", new BuyOrderC2S(order.getOrderId(), 4));
        String id = purchases("bob").get(0).m_128461_("purchaseId");

        // Collecting checks the role: carol is neither party, and bob is not the seller. Each side
        // can collect once only, and a second try gets its own message.
        host.send("carol", new CollectPurchaseC2S(id));
        assertEquals("You are not the buyer of this purchase!", last("carol"));
        assertEquals(0, diamonds("carol"));
        host.send("bob", new CollectPurchaseC2S(id));
        assertEquals("Collected 4x Diamond!", last("bob"));
        // Collected items go to bob's market inventory, and his client collect cache marks the
        // record as collected.
        assertEquals(4, diamonds("bob"));
        assertTrue(SyncCollectDataS2C.ClientCollectDataCache.getPurchases().m_128728_(0).m_128471_("collected"));
        host.send("bob", new CollectPurchaseC2S(id));
        assertEquals("This purchase has already been collected!", last("bob"));
        assertEquals(4, diamonds("bob"));

        host.send("bob", new CollectSalesC2S(id));
        assertEquals("You are not the seller of this sale!", last("bob"));
        host.send("alice", new CollectSalesC2S(id));
        assertEquals("Collected 20 credits!", last("alice"));
        assertEquals(20, credits("alice"));
        host.send("alice", new CollectSalesC2S(id));
        assertEquals("These credits have already been collected!", last("alice"));
        host.send("alice", new CollectSalesC2S("nope"));
        assertEquals("Purchase not found!", last("alice"));
        assertEquals(20, credits("alice"));

        // The diamond sold stats count the 4 units sold, at an average unit price of 5.
        host.send("bob", new RequestSoldStatsC2S(DIAMOND));
        SyncSoldStatsS2C stats = (SyncSoldStatsS2C) lastReceived("bob");
        assertTrue(stats.hasData());
        assertEquals(4, stats.getUnitsSold7d());
        assertEquals(5, stats.getAvgSoldUnitPrice());
    }

    @Test
    void purgeClearsOrdersPurchasesCreditsAndInventoriesForOpsOnly() {
        deposit("alice", DIAMOND, 10);
        MarketOrder order = list("alice", 5, 5);
        host.exec("/credits add bob 100");
        host.send("bob", new BuyOrderC2S(order.getOrderId(), 1));
        deposit("bob", DIAMOND, 7);

        // A non-operator's purge must change nothing, so bob keeps 95 of his 100 after the
        // 5-credit buy.
        host.exec("bob: /market purge");
        assertEquals(95, credits("bob"));
        host.exec("op bob");
        // Once bob is an operator, the purge empties orders, purchases, balances and both players'
        // market inventories, and bob's client caches are reset to match.
        host.exec("bob: /market purge");
        assertTrue(last("bob").startsWith("✓ Marketplace data purged successfully!"));
        assertTrue(market().getAllOrders().isEmpty());
        assertTrue(purchases("bob").isEmpty());
        assertEquals(0, credits("bob"));
        assertEquals(0, diamonds("alice") + diamonds("bob"));
        assertEquals(0, SyncCreditsS2C.ClientCreditsCache.getCredits());
        assertEquals(0, SyncBrowseDataS2C.ClientBrowseDataCache.getOrders().size());
        assertEquals(0, MarketInventoryTest.count(MarketInventoryTest.client(), DIAMOND));

        // listing slots heal after the purge
        deposit("alice", DIAMOND, 1);
        list("alice", 1, 5);
        assertEquals(1, orders("alice").size());
    }

    @Test
    void stallCreateAndCloseAndTheStallDataMarketSends() {
        // The stall name is trimmed before it is stored. Alice gets the all-stalls sync last, and
        // an own-stall sync as well.
        host.send("alice", new CreateStallC2S(StallStyle.ICE, "  Ice Shop "));
        assertEquals("Ice Shop", market().getPlayerStall(host.player("alice").m_20148_()).getStallName());
        assertTrue(lastReceived("alice") instanceof SyncAllStallsS2C);
        assertTrue(host.received("alice").stream().anyMatch(p -> p instanceof SyncOwnStallS2C));
        UUID alice = host.player("alice").m_20148_();
        // Bob's client cache, not only alice's, sees her stall.
        assertEquals("Ice Shop", SyncAllStallsS2C.ClientAllStallsCache.getStall(alice).stallName);

        // A name that is blank after trimming creates no stall.
        host.send("carol", new CreateStallC2S(StallStyle.ICE, "   "));
        assertFalse(market().hasStall(host.player("carol").m_20148_()));

        // /market must send the own-stall sync, the all-stalls sync and the screen-open packet as
        // the last three packets, in that order. Run from the console, it is refused.
        host.exec("alice: /market");
        List<Object> got = host.received("alice");
        got = got.subList(got.size() - 3, got.size());
        assertTrue(got.get(0) instanceof SyncOwnStallS2C);
        assertTrue(got.get(1) instanceof SyncAllStallsS2C);
        assertTrue(got.get(2) instanceof OpenMarketScreenPacket);
        assertTrue(host.exec("/market").contains("Only players can use this command"));

        // Closing the stall removes it on the server and from bob's client cache.
        host.send("alice", new CloseStallC2S());
        assertFalse(market().hasStall(alice));
        assertFalse(SyncAllStallsS2C.ClientAllStallsCache.hasStall(alice));
    }

    @Test
    void orderLockIsExclusiveAndOnlyItsHolderReleasesItEvenTwice() {
        UUID a = UUID.randomUUID();
        UUID b = UUID.randomUUID();
        // a holds order-1, so b fails with a non-empty reason, and a itself cannot take the lock
        // again. b's release is ignored because b is not the holder.
        assertTrue(TransactionValidator.tryAcquireLock("order-1", a, 3).success);
        TransactionValidator.TransactionResult other = TransactionValidator.tryAcquireLock("order-1", b, 1);
        assertFalse(other.success);
        assertFalse(other.failureReason.isEmpty());
        assertFalse(TransactionValidator.tryAcquireLock("order-1", a, 1).success);
        TransactionValidator.releaseLock("order-1", b, false);
        assertFalse(TransactionValidator.tryAcquireLock("order-1", b, 1).success);
        // a's double release is harmless and frees the lock for b. a's later release of b's lock
        // is ignored, so a still cannot take it.
        TransactionValidator.releaseLock("order-1", a, true);
        TransactionValidator.releaseLock("order-1", a, true);
        assertTrue(TransactionValidator.tryAcquireLock("order-1", b, 1).success);
        TransactionValidator.releaseLock("order-1", a, false);
        assertFalse(TransactionValidator.tryAcquireLock("order-1", a, 1).success);
        // b releases at the end so that the lock, reached through static methods, does not outlive
        // this test.
        TransactionValidator.releaseLock("order-1", b, true);
    }
}
