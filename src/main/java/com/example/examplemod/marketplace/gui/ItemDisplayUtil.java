package com.example.examplemod.marketplace.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Text and stat helpers for showing an item stack in the market screens.
 */
public class ItemDisplayUtil {

    /**
     * The stack's hover name, keeping its style (a custom name's colour, for example).
     */
    public static Component getDisplayName(ItemStack stack) {
        return stack.m_41786_();
    }

    /**
     * Short lines for the stack's enchantments, e.g. "Sharpness V", at most maxLines, in the
     * order the stack stores them. Empty when there are none.
     */
    public static List<Component> buildModifierLines(ItemStack stack, int maxLines) {
        List<Component> lines = new ArrayList<>();
        for (Map.Entry<Enchantment, Integer> e : EnchantmentHelper.m_44831_(stack).entrySet()) {
            if (lines.size() >= maxLines) {
                break;
            }
            lines.add(e.getKey().m_44700_(e.getValue()));
        }
        return lines;
    }

    /**
     * Name first, then every modifier line.
     */
    public static List<Component> buildTooltipLines(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(getDisplayName(stack));
        lines.addAll(buildModifierLines(stack, Integer.MAX_VALUE));
        return lines;
    }

    /**
     * Durability from the stack's damage. Damage, speed, armour and toughness come from attribute
     * modifiers, which this code does not read; those flags stay false.
     */
    public static ItemStats extractStats(ItemStack stack) {
        ItemStats stats = new ItemStats();
        if (stack.m_41763_()) {
            stats.hasDurability = true;
            stats.maxDurability = stack.m_41776_();
            stats.durability = stats.maxDurability - stack.m_41773_();
        }
        return stats;
    }

    /**
     * Summary read by the item focus panel.
     */
    public static class ItemStats {
        public boolean hasDamage;
        public double damage;
        public boolean hasAttackSpeed;
        public double attackSpeed;
        public boolean hasArmor;
        public int armor;
        public boolean hasToughness;
        public double toughness;
        public boolean hasDurability;
        /**
         * Remaining uses: max minus damage taken.
         */
        public int durability;
        public int maxDurability;
    }
}
