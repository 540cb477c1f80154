package com.example.examplemod.marketplace.gui.widget;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Decides whether a browse entry belongs to a category rail filter. Only the display stack counts
 * (the tab passes a temporary entry with price and quantity 0). The rules go by the item's registry
 * path; an item may sit in more than one category (an enchanted sword is Combat and Magic), and
 * Misc takes whatever matches no other category.
 */
public class CategoryMatcher {

    private static final String[] COMBAT = {
            "sword", "trident", "shield", "helmet", "chestplate", "leggings", "boots", "arrow",
            "horse_armor"
    };
    private static final String[] TOOLS = {
            "pickaxe", "shovel", "_hoe", "_axe", "shears", "fishing_rod", "flint_and_steel", "compass",
            "clock", "spyglass", "brush", "bucket", "lead", "name_tag"
    };
    private static final String[] MATERIAL_PARTS = {
            "ingot", "nugget", "raw_", "_ore", "_log", "_planks", "_wool", "_dye", "netherite_scrap",
            "amethyst_shard", "_block"
    };
    private static final String[] MATERIAL_NAMES = {
            "diamond", "emerald", "coal", "charcoal", "lapis_lazuli", "quartz", "stick", "string",
            "leather", "feather", "flint", "clay_ball", "brick", "cobblestone", "stone", "dirt", "sand",
            "gravel", "glass", "obsidian", "bone", "slime_ball", "gunpowder", "paper"
    };
    private static final String[] MAGIC = {
            "enchanted_book", "potion", "experience_bottle", "ender_pearl", "ender_eye", "totem",
            "blaze_rod", "blaze_powder", "ghast_tear", "nether_star", "dragon_breath", "enchanting_table",
            "book", "nether_wart"
    };
    private static final String[] TECH = {
            "redstone", "repeater", "comparator", "piston", "observer", "hopper", "dropper", "dispenser",
            "rail", "minecart", "lever", "_button", "pressure_plate", "daylight_detector", "target",
            "tnt", "note_block", "tripwire_hook"
    };

    public static boolean matchesCategory(MarketEntryView entry, CategoryIconRail.Category category) {
        ItemStack stack = entry.getDisplayStack();
        if (stack == null || stack.m_41619_()) {
            return false;
        }
        String id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        String path = id.substring(id.indexOf(':') + 1);

        return switch (category) {
            case ALL -> true;
            // Stall cards replace the grid, so no grid entry belongs to Stalls
            case STALLS -> false;
            case COMBAT -> isCombat(path);
            case TOOLS -> isTool(path);
            case MATERIALS -> isMaterial(path);
            case MAGIC -> isMagic(stack, path);
            case TECH -> containsAny(path, TECH);
            case MISC -> !isCombat(path) && !isTool(path) && !isMaterial(path)
                    && !isMagic(stack, path) && !containsAny(path, TECH);
        };
    }

    /**
     * Bows by suffix, so "crossbow" counts and "bowl" does not.
     */
    private static boolean isCombat(String path) {
        return containsAny(path, COMBAT) || path.endsWith("bow");
    }

    private static boolean isTool(String path) {
        return containsAny(path, TOOLS);
    }

    /**
     * Plain names match exactly, so "diamond" is a material while "diamond_sword" is not.
     */
    private static boolean isMaterial(String path) {
        for (String name : MATERIAL_NAMES) {
            if (path.equals(name)) {
                return true;
            }
        }
        return containsAny(path, MATERIAL_PARTS) && !path.contains("redstone");
    }

    private static boolean isMagic(ItemStack stack, String path) {
        return containsAny(path, MAGIC) || !EnchantmentHelper.m_44831_(stack).isEmpty();
    }

    private static boolean containsAny(String path, String[] parts) {
        for (String part : parts) {
            if (path.contains(part)) {
                return true;
            }
        }
        return false;
    }
}
