// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory (plain host replacement, not the game's code).
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

/** The player's 36 main slots (0-8 hotbar, 9-35 the rest). */
public class Inventory {
    public static final int SIZE = 36;

    private final List<ItemStack> items = new ArrayList<>();

    public Inventory(Player player) {
        for (int i = 0; i < SIZE; i++) {
            items.add(ItemStack.f_41583_);
        }
    }

    /** getItem */
    public ItemStack m_8020_(int slot) {
        return slot >= 0 && slot < items.size() ? items.get(slot) : ItemStack.f_41583_;
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        items.set(slot, stack);
    }

    /** getContainerSize */
    public int m_6643_() {
        return items.size();
    }

    /** setChanged (nothing to notify in the stand-in) */
    public void m_6596_() {
    }

    /**
     * add: merges into stacks of the same item and tags, then fills empty slots; the given stack shrinks by
     * what was taken. True when all of it fit.
     */
    public boolean m_36054_(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (int i = 0; i < items.size() && !stack.m_41619_(); i++) {
            ItemStack here = items.get(i);
            if (!here.m_41619_() && ItemStack.m_150942_(here, stack) && here.m_41613_() < here.m_41741_()) {
                int move = Math.min(stack.m_41613_(), here.m_41741_() - here.m_41613_());
                here.m_41769_(move);
                stack.m_41774_(move);
            }
        }
        for (int i = 0; i < items.size() && !stack.m_41619_(); i++) {
            if (items.get(i).m_41619_()) {
                int move = Math.min(stack.m_41613_(), stack.m_41741_());
                items.set(i, stack.m_255036_(move));
                stack.m_41774_(move);
            }
        }
        m_6596_();
        return stack.m_41619_();
    }

    /** clearContent */
    public void m_6211_() {
        for (int i = 0; i < items.size(); i++) {
            items.set(i, ItemStack.f_41583_);
        }
    }
}
