/*
 * Moves items from one market-inventory slot into the sender's main inventory. The handler checks
 * the slot index and count, simulates extracting up to count, places the simulated stack with
 * addToPlayerInventory, extracts for real only as many as were placed, and then resyncs the
 * client. WithdrawMarketItemC2S also calls addToPlayerInventory, so any change to what it places
 * or returns affects both packets.
 */
package com.example.examplemod.network;

import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.util.ItemStackIdentity;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client to Server: move up to count items from one market-inventory slot to the player's
 * inventory. What does not fit stays in the market inventory.
 */
public class WithdrawMarketSlotC2S {
    private final int slotIndex;
    private final int count;

    public WithdrawMarketSlotC2S(int slotIndex, int count) {
        this.slotIndex = slotIndex;
        this.count = count;
    }

    /**
     * Writes slotIndex and then count. decode reads them in the same order, because constructor
     * arguments are evaluated left to right.
     */
    public static void encode(WithdrawMarketSlotC2S packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.slotIndex);
        buf.m_130130_(packet.count);
    }

    public static WithdrawMarketSlotC2S decode(FriendlyByteBuf buf) {
        return new WithdrawMarketSlotC2S(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(WithdrawMarketSlotC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) return;

            try {
                MarketInventoryCapability marketInventory = MarketInventoryCapability.getMarketInventory(player);
                if (marketInventory == null) return;

                // Negative or out-of-range slots and counts of zero or less are rejected before
                // the inventory is touched; for example, slot 27 is rejected when getSlots() is
                // 27.
                if (packet.slotIndex < 0 || packet.slotIndex >= marketInventory.getSlots() || packet.count <= 0) {
                    player.m_5661_(Component.m_237113_("Invalid withdraw request!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // Under the item handler contract, a simulated extract returns at most what the
                // slot holds and removes nothing.
                ItemStack available = marketInventory.extractItem(packet.slotIndex, packet.count, true);
                if (available.m_41619_()) {
                    player.m_5661_(Component.m_237113_("That market slot is empty!").m_130940_(ChatFormatting.RED), true);
                    return;
                }

                // addToPlayerInventory works from its own count and leaves the stack it is given
                // unchanged, so available still names the item for the message below.
                int added = addToPlayerInventory(player, available);
                if (added <= 0) {
                    player.m_5661_(Component.m_237113_("Your inventory is full!").m_130940_(ChatFormatting.RED), true);
                    return;
                }
                // Only the placed amount leaves the slot. Asking for 64 from a slot of 64 when 40
                // fit leaves 24 in the market inventory.
                marketInventory.extractItem(packet.slotIndex, added, false);

                player.m_5661_(
                    Component.m_237113_("Withdrew " + added + "x " + available.m_41611_().getString() + " from Market Inventory"),
                    true
                );
                // Resyncs the whole market inventory so the client's copy shows the reduced slot.
                NetworkHandler.sendToPlayer(player, SyncMarketInventoryS2C.of(marketInventory));
            } catch (Exception e) {
                player.m_5661_(
                    Component.m_237113_("Failed to withdraw: " + e.getMessage()).m_130940_(ChatFormatting.RED),
                    true
                );
            }
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Puts the stack into the player's 36 main slots (equal stacks first, then empty slots) and
     * returns how many went in. The argument is not changed.
     */
    static int addToPlayerInventory(ServerPlayer player, ItemStack stack) {
        Inventory inventory = player.m_150109_();
        // Only indices 0 to 35 are filled, so any slots past them are never used.
        int size = Math.min(36, inventory.m_6643_());
        // The stack limit comes from the incoming stack and is used both for topping up and for
        // new slots.
        int maxStack = stack.m_41741_();
        int remaining = stack.m_41613_();

        for (int i = 0; i < size && remaining > 0; i++) {
            ItemStack existing = inventory.m_8020_(i);
            // Non-empty stacks that ItemStackIdentity treats as identical are topped up before any
            // empty slot is used.
            if (existing.m_41619_() || !ItemStackIdentity.areIdentical(existing, stack)) continue;
            // With maxStack 64, an existing stack of 60 and remaining 10, moved is 4 and remaining
            // becomes 6. A full stack gives moved 0 and is skipped.
            int moved = Math.min(maxStack - existing.m_41613_(), remaining);
            if (moved <= 0) continue;
            inventory.m_6836_(i, existing.m_255036_(existing.m_41613_() + moved));
            remaining -= moved;
        }
        // What is left fills empty slots up to maxStack each; remaining 100 with maxStack 64 puts
        // 64 in one slot and 36 in the next.
        for (int i = 0; i < size && remaining > 0; i++) {
            if (!inventory.m_8020_(i).m_41619_()) continue;
            int moved = Math.min(maxStack, remaining);
            inventory.m_6836_(i, stack.m_255036_(moved));
            remaining -= moved;
        }
        inventory.m_6596_();
        // Returns the number placed: 70 offered with 6 left over returns 64, and 0 means nothing
        // fit.
        return stack.m_41613_() - remaining;
    }
}
