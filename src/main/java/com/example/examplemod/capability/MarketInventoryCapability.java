package com.example.examplemod.capability;

import com.example.examplemod.util.ItemStackIdentity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.util.INBTSerializable;

/**
 * A player's market inventory: items deposited for selling, returned from unlisted orders and
 * collected from purchases. Attached to every player by MarketInventoryAttachment.
 *
 * Slots hold at most the item's max stack size, but insertItem and canInsert take stacks of any
 * count and spread them over several slots (equal item + tag stacks first, then empty slots).
 */
public class MarketInventoryCapability implements INBTSerializable<CompoundTag> {
    public static final int SLOT_COUNT = 54;

    private final ItemStack[] slots = new ItemStack[SLOT_COUNT];
    private int version = 0;

    public MarketInventoryCapability() {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = ItemStack.f_41583_;
        }
    }

    public static boolean hasMarketInventory(Player player) {
        return MarketInventoryAttachment.hasMarketInventory(player);
    }

    /**
     * Null when the player has no market inventory (or its capability is invalidated).
     */
    public static MarketInventoryCapability getMarketInventory(Player player) {
        return MarketInventoryAttachment.getMarketInventory(player);
    }

    public int getSlots() {
        return SLOT_COUNT;
    }

    /**
     * The stored stack itself; callers must not change it.
     */
    public ItemStack getStackInSlot(int slot) {
        return slots[slot];
    }

    public void setStackInSlot(int slot, ItemStack stack) {
        slots[slot] = stack == null ? ItemStack.f_41583_ : stack;
        version++;
    }

    /**
     * Removes up to amount from the slot and returns what was (or would be) removed.
     */
    public ItemStack extractItem(int slot, int amount, boolean simulate) {
        if (slot < 0 || slot >= SLOT_COUNT || amount <= 0) {
            return ItemStack.f_41583_;
        }
        ItemStack existing = slots[slot];
        if (existing.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int toExtract = Math.min(amount, existing.m_41613_());
        ItemStack extracted = existing.m_255036_(toExtract);
        if (!simulate) {
            if (toExtract >= existing.m_41613_()) {
                slots[slot] = ItemStack.f_41583_;
            } else {
                slots[slot] = existing.m_255036_(existing.m_41613_() - toExtract);
            }
            version++;
        }
        return extracted;
    }

    /**
     * True only if the whole stack fits; insertItem then inserts all of it.
     */
    public boolean canInsert(ItemStack stack) {
        if (stack.m_41619_()) {
            return true;
        }
        int maxStack = stack.m_41741_();
        long room = 0;
        for (ItemStack existing : slots) {
            if (existing.m_41619_()) {
                room += maxStack;
            } else if (ItemStackIdentity.areIdentical(existing, stack)) {
                room += Math.max(0, maxStack - existing.m_41613_());
            }
        }
        return room >= stack.m_41613_();
    }

    /**
     * Inserts as much of the stack as fits and returns the remainder. The argument is not
     * changed.
     */
    public ItemStack insertItem(ItemStack stack) {
        if (stack.m_41619_()) {
            return ItemStack.f_41583_;
        }
        int remaining = stack.m_41613_();
        int maxStack = stack.m_41741_();

        // Merge into stacks of the same item and tag first
        for (int i = 0; i < SLOT_COUNT && remaining > 0; i++) {
            ItemStack existing = slots[i];
            if (existing.m_41619_()) continue;
            if (existing.m_41720_() == stack.m_41720_()) {
                ItemStackIdentity.logMergeAttempt(existing, stack, "MarketInventory.insertItem");
            }
            if (!ItemStackIdentity.areIdentical(existing, stack)) continue;
            int space = maxStack - existing.m_41613_();
            if (space <= 0) continue;
            int moved = Math.min(space, remaining);
            slots[i] = existing.m_255036_(existing.m_41613_() + moved);
            remaining -= moved;
        }

        // Then use empty slots
        for (int i = 0; i < SLOT_COUNT && remaining > 0; i++) {
            if (!slots[i].m_41619_()) continue;
            int moved = Math.min(maxStack, remaining);
            slots[i] = stack.m_255036_(moved);
            remaining -= moved;
        }

        if (remaining != stack.m_41613_()) {
            version++;
        }
        return remaining > 0 ? stack.m_255036_(remaining) : ItemStack.f_41583_;
    }

    /**
     * Change counter, bumped on every content change.
     */
    public int getVersion() {
        return version;
    }

    @Override
    public CompoundTag serializeNBT() {
        CompoundTag tag = new CompoundTag();
        ListTag items = new ListTag();
        for (int i = 0; i < SLOT_COUNT; i++) {
            if (!slots[i].m_41619_()) {
                CompoundTag itemTag = new CompoundTag();
                itemTag.m_128405_("Slot", i);
                slots[i].m_41739_(itemTag);
                items.add(itemTag);
            }
        }
        tag.m_128365_("Items", items);
        tag.m_128405_("Version", version);
        return tag;
    }

    @Override
    public void deserializeNBT(CompoundTag tag) {
        for (int i = 0; i < SLOT_COUNT; i++) {
            slots[i] = ItemStack.f_41583_;
        }
        ListTag items = tag.m_128437_("Items", 10);
        for (int i = 0; i < items.size(); i++) {
            CompoundTag itemTag = items.m_128728_(i);
            int slot = itemTag.m_128451_("Slot");
            if (slot >= 0 && slot < SLOT_COUNT) {
                slots[slot] = ItemStack.m_41712_(itemTag);
            }
        }
        version = tag.m_128451_("Version");
    }
}
