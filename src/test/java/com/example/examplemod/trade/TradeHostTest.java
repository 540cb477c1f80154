/*
 * Base class for the trade tests. Before each test it starts a host on a fresh temporary
 * directory, logs in alice and bob and stocks their market inventories; after each test it stops
 * the host. Helpers send the mod's own packets to build the common setups, where each builds on
 * the last: createListing, then join, then offers, then bothLocked. Other helpers read results
 * back from the market inventory capability, the server's TradeData and the packets each player
 * received.
 */
package com.example.examplemod.trade;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.trade.network.DepositToOfferC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.LockOfferC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import host.Host;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/** Two players on the stand-in host: alice (lister) holds 10 diamonds, bob 5 emeralds, in their market inventories. */
abstract class TradeHostTest {
    /**
     * JUnit gives each test a new empty directory; TradeEndingsTest restarts the host on it to
     * reload saved state.
     */
    @TempDir
    Path dir;
    /**
     * Not final because a test may replace it with a restarted host, which stopHost then stops.
     */
    Host host;
    /**
     * Fetched once at login; tests that log a player out and in again read the new object through
     * host.player instead.
     */
    ServerPlayer alice;
    ServerPlayer bob;
    /**
     * The items are taken from the given stacks, so later comparisons use the same Item instances.
     */
    Item diamond;
    Item emerald;

    @BeforeEach
    void startHost() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("login bob");
        alice = host.player("alice");
        bob = host.player("bob");
        diamond = stock("alice", "minecraft:diamond", 10);
        emerald = stock("bob", "minecraft:emerald", 5);
    }

    @AfterEach
    void stopHost() {
        host.stop();
    }

    /** give, then the mod's own deposit packet moves the stack into the market inventory. */
    Item stock(String name, String id, int count) {
        host.exec("give " + name + " " + id + " " + count);
        // The item is read from slot 0 before the deposit packet empties that slot, so slot 0 has
        // to be free for the give to land there.
        Item item = host.player(name).m_150109_().m_8020_(0).m_41720_();
        host.send(name, new DepositPlayerSlotToMarketC2S(0));
        return item;
    }

    /**
     * Adds up every matching stack, so 6 diamonds left in one slot plus 4 refunded into another
     * count as 10.
     */
    static int market(ServerPlayer p, Item item) {
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(p);
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            ItemStack s = inv.getStackInSlot(i);
            n += !s.m_41619_() && s.m_41720_() == item ? s.m_41613_() : 0;
        }
        return n;
    }

    /**
     * Returns the first slot holding the item, or -1 if none; offer passes the result straight
     * into the deposit packet.
     */
    static int slotOf(ServerPlayer p, Item item) {
        MarketInventoryCapability inv = MarketInventoryCapability.getMarketInventory(p);
        for (int i = 0; i < inv.getSlots(); i++) {
            if (!inv.getStackInSlot(i).m_41619_() && inv.getStackInSlot(i).m_41720_() == item) {
                return i;
            }
        }
        return -1;
    }

    TradeData data() {
        return TradeData.get(host.server().m_129783_());
    }

    TradeListing createListing() {
        host.send("alice", new CreateTradeListingC2S("Gems", "shiny things", ItemStack.f_41583_));
        // Takes the first listing in the set, which is alice's as long as only one listing exists.
        return data().getListings().iterator().next();
    }

    TradeSession join() {
        TradeListing listing = createListing();
        host.send("bob", new JoinTradeListingC2S(listing.getListingId()));
        // Looks the session up by bob's key; null if the join was refused.
        return data().getSessionOf(bob.m_20148_());
    }

    void offer(String name, Item item, int count) {
        // With the last argument false, nothing is moved, as the deposit tests show.
        host.send(name, new DepositToOfferC2S(slotOf(host.player(name), item), count, true));
    }

    /** alice offers 4 diamonds, bob 2 emeralds, both locked. */
    TradeSession bothLocked() {
        TradeSession s = join();
        offer("alice", diamond, 4);
        offer("bob", emerald, 2);
        host.send("alice", new LockOfferC2S(true));
        host.send("bob", new LockOfferC2S(true));
        return s;
    }

    <T> List<T> received(String name, Class<T> type) {
        // Keeps only packets of the given type, in the order they were received.
        return host.received(name).stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /** The last session snapshot that player received. */
    SyncTradeSessionS2C.SessionData last(String name) {
        List<SyncTradeSessionS2C> all = received(name, SyncTradeSessionS2C.class);
        // Throws if the player has received no session snapshot yet.
        return all.get(all.size() - 1).getData();
    }

    boolean told(String name, String text) {
        // Matches on a substring, so a message only needs to contain the text.
        return host.messages(name).stream().anyMatch(m -> m.contains(text));
    }
}
