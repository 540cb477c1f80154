/*
 * Tests the per-player market inventory on both sides: the server copy from
 * MarketInventoryCapability, and the client copy from MarketInventoryAttachment on the local
 * player, which must follow every change. Deposits go through a click on the inventory screen and
 * through the deposit packets. Withdrawals go through WithdrawMarketSlotC2S, including its refusal
 * messages. The last test calls insertItem, canInsert and extractItem directly to pin down the
 * slot rules.
 */
package com.example.examplemod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.network.DepositCarriedToMarketC2S;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncMarketInventoryS2C;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;

import host.Host;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Deposit, withdraw, the client copy, and the insert/extract rules of the market inventory. */
class MarketInventoryTest {
    @TempDir
    Path dir;
    Host host;

    @AfterEach
    void stop() {
        if (host != null) host.stop();
    }

    /**
     * Looks an item up by id in the built-in item registry.
     */
    static Item item(String id) {
        return BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(id));
    }

    /**
     * Sums counts over every slot whose item matches, ignoring names and other tags, so a renamed
     * diamond still counts as a diamond.
     */
    static int count(MarketInventoryCapability inv, String id) {
        int n = 0;
        for (int i = 0; i < inv.getSlots(); i++) {
            if (inv.getStackInSlot(i).m_41720_() == item(id)) n += inv.getStackInSlot(i).m_41613_();
        }
        return n;
    }

    /**
     * Same count over every slot the player's own inventory reports.
     */
    static int count(Player p, String id) {
        int n = 0;
        for (int i = 0; i < p.m_150109_().m_6643_(); i++) {
            if (p.m_150109_().m_8020_(i).m_41720_() == item(id)) n += p.m_150109_().m_8020_(i).m_41613_();
        }
        return n;
    }

    MarketInventoryCapability server(String name) {
        return MarketInventoryCapability.getMarketInventory(host.player(name));
    }

    /**
     * The client copy hangs off the local client player, so it reflects whichever player the host
     * last made the client.
     */
    static MarketInventoryCapability client() {
        return MarketInventoryAttachment.getMarketInventory(Minecraft.m_91087_().f_91074_);
    }

    static String last(List<String> messages) {
        return messages.isEmpty() ? "" : messages.get(messages.size() - 1);
    }

    @Test
    void depositTheCarriedStackAndTheClientCopyFollows() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("client alice");
        host.exec("give alice minecraft:diamond 20");
        host.exec("give alice minecraft:iron_ingot 5");
        // on the inventory screen: carry the stack and release it over the market button
        host.exec("inventory");
        host.exec("screen");
        var screen = (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) Minecraft.m_91087_().f_91080_;
        host.exec("carry 0");
        // The offsets 17 and 175 from the screen's corner are where the test expects the market
        // button. Releasing the carried stack there must move all 20 diamonds to the server copy,
        // empty the carried slot and update the client copy.
        host.exec("click " + (screen.getGuiLeft() + 17) + " " + (screen.getGuiTop() + 175));
        assertEquals(20, count(server("alice"), "minecraft:diamond"));
        assertTrue(host.player("alice").f_36096_.m_142621_().m_41619_());
        assertTrue(last(host.messages("alice")).startsWith("Deposited 20x"));
        assertEquals(20, count(client(), "minecraft:diamond"));

        // Once the screen is closed, the same move is done by sending the packet directly.
        host.exec("key escape");
        host.exec("carry 1");
        host.send("alice", new DepositCarriedToMarketC2S());
        assertEquals(5, count(client(), "minecraft:iron_ingot"));

        // nothing carried: nothing happens
        int seen = host.messages("alice").size();
        host.send("alice", new DepositCarriedToMarketC2S());
        assertEquals(seen, host.messages("alice").size());

        // a fresh client copy is filled on request
        client().setStackInSlot(0, ItemStack.f_41583_);
        host.send("alice", new RequestMarketInventoryC2S());
        assertEquals(20, count(client(), "minecraft:diamond"));
        assertTrue(host.received("alice").get(host.received("alice").size() - 1) instanceof SyncMarketInventoryS2C);
    }

    @Test
    void depositFromAnInventorySlot() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("client alice");
        // Iron is given first so the diamonds land in slot 1, which is the slot deposited; the
        // iron in slot 0 must stay.
        host.exec("give alice minecraft:iron_ingot 5");
        host.exec("give alice minecraft:diamond 3");
        host.send("alice", new DepositPlayerSlotToMarketC2S(1));
        assertEquals(3, count(server("alice"), "minecraft:diamond"));
        assertEquals(0, count(host.player("alice"), "minecraft:diamond"));
        assertEquals(5, count(host.player("alice"), "minecraft:iron_ingot"));
        assertEquals(3, count(client(), "minecraft:diamond"));

        // An empty slot and an index past the inventory's end must both leave everything
        // unchanged, with no exception reaching the test.
        host.send("alice", new DepositPlayerSlotToMarketC2S(7));   // empty slot
        host.send("alice", new DepositPlayerSlotToMarketC2S(99));  // no such slot
        assertEquals(3, count(server("alice"), "minecraft:diamond"));
        assertEquals(5, count(host.player("alice"), "minecraft:iron_ingot"));
    }

    @Test
    void withdrawASlotBackWithItsRefusals() {
        host = Host.start(dir);
        host.exec("login alice");
        host.exec("client alice");
        host.exec("give alice minecraft:diamond 20");
        host.send("alice", new DepositPlayerSlotToMarketC2S(0));

        // Taking 5 of the 20 leaves 15 in the market slot, on server and client alike.
        host.send("alice", new WithdrawMarketSlotC2S(0, 5));
        assertEquals(5, count(host.player("alice"), "minecraft:diamond"));
        assertEquals(15, count(server("alice"), "minecraft:diamond"));
        assertEquals(15, count(client(), "minecraft:diamond"));

        host.send("alice", new WithdrawMarketSlotC2S(7, 5));
        assertEquals("That market slot is empty!", last(host.messages("alice")));
        // A negative slot gets a different message from an empty one.
        host.send("alice", new WithdrawMarketSlotC2S(-1, 5));
        assertEquals("Invalid withdraw request!", last(host.messages("alice")));

        // asking for more than the slot holds moves what is there
        host.send("alice", new WithdrawMarketSlotC2S(0, 64));
        // The 64 asked for is capped at the 15 left, which brings alice back to her original 20.
        assertEquals(20, count(host.player("alice"), "minecraft:diamond"));
        assertEquals(0, count(client(), "minecraft:diamond"));

        // a full player inventory keeps the items in the market inventory
        host.send("alice", new DepositPlayerSlotToMarketC2S(0));
        // 2304 is 36 stacks of 64, enough to fill the main inventory slots once the diamonds are
        // gone, so the withdrawal has nowhere to go.
        host.exec("give alice minecraft:cobblestone 2304");
        host.send("alice", new WithdrawMarketSlotC2S(0, 20));
        assertEquals("Your inventory is full!", last(host.messages("alice")));
        assertEquals(20, count(server("alice"), "minecraft:diamond"));
    }

    @Test
    void insertSplitsByMaxStackKeepsTagsApartAndNeverChangesItsArgument() {
        host = Host.start(dir);
        // The capability is built directly, not attached to a player, so only its slot logic is
        // under test.
        MarketInventoryCapability inv = new MarketInventoryCapability();
        ItemStack big = new ItemStack(item("minecraft:diamond"), 150);
        assertTrue(inv.canInsert(big));
        // 150 diamonds split by the max stack size into 64, 64 and 22. The empty return means
        // everything fit, and the caller's stack still counts 150 afterwards.
        assertTrue(inv.insertItem(big).m_41619_());
        assertEquals(150, big.m_41613_());
        assertEquals(64, inv.getStackInSlot(0).m_41613_());
        assertEquals(64, inv.getStackInSlot(1).m_41613_());
        assertEquals(22, inv.getStackInSlot(2).m_41613_());

        // A named diamond does not merge into slot 2's plain diamonds and opens slot 3 instead,
        // while 5 plain ones do merge: 22 + 5 = 27.
        ItemStack named = new ItemStack(item("minecraft:diamond"), 10).m_41714_(Component.m_237113_("Shiny"));
        inv.insertItem(named);
        assertEquals(22, inv.getStackInSlot(2).m_41613_());
        assertEquals(10, inv.getStackInSlot(3).m_41613_());
        inv.insertItem(new ItemStack(item("minecraft:diamond"), 5));
        assertEquals(27, inv.getStackInSlot(2).m_41613_());

        // Four slots are now in use, so room is the count that fills every free slot with 64
        // stone; one more than that must be refused by canInsert.
        int room = (inv.getSlots() - 4) * 64;
        assertFalse(inv.canInsert(new ItemStack(item("minecraft:stone"), room + 1)));
        int version = inv.getVersion();
        // Each non-stackable sword takes a whole slot, so one more sword than there are free slots
        // cannot fit either.
        assertFalse(inv.canInsert(new ItemStack(item("minecraft:diamond_sword"), 1 + inv.getSlots() - 4)));
        // insertItem still stores what fits and returns the single item left over, and the version
        // counter rises even for this partial insert.
        assertEquals(1, inv.insertItem(new ItemStack(item("minecraft:stone"), room + 1)).m_41613_());
        assertTrue(inv.getVersion() > version);

        // The simulated extraction reports at most the 64 in slot 0 although 100 were asked, and
        // leaves the slot untouched. The real extraction of 5 takes slot 2 from 27 to 22.
        assertEquals(64, inv.extractItem(0, 100, true).m_41613_());
        assertEquals(64, inv.getStackInSlot(0).m_41613_());
        assertEquals(5, inv.extractItem(2, 5, false).m_41613_());
        assertEquals(22, inv.getStackInSlot(2).m_41613_());
    }
}
