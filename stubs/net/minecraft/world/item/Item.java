// Stand-in for Minecraft's net.minecraft.world.item.Item (plain host replacement, not the game's code).
package net.minecraft.world.item;

import java.util.Locale;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ItemLike;

public class Item implements ItemLike {
    private static final Map<String, String> SPECIAL_NAMES = Map.of(
            "experience_bottle", "Bottle o' Enchanting",
            "lapis_ore", "Lapis Lazuli Ore",
            "deepslate_lapis_ore", "Deepslate Lapis Lazuli Ore",
            "quartz", "Nether Quartz",
            "redstone", "Redstone Dust",
            "ender_eye", "Eye of Ender",
            "cooked_beef", "Steak",
            "beef", "Raw Beef",
            "repeater", "Redstone Repeater",
            "comparator", "Redstone Comparator");

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Item> m_204114_() {
        return BuiltInRegistries.f_257033_.holder(this);
    }

    /** asItem */
    @Override
    public Item m_5456_() {
        return this;
    }

    /** getDescriptionId: "item.namespace.path" */
    public String m_5524_() {
        ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(this);
        return "item." + id.m_135827_() + "." + id.m_135815_().replace('/', '.');
    }

    /** getDescriptionId(ItemStack) */
    public String m_5671_(ItemStack stack) {
        return m_5524_();
    }

    /** getName(ItemStack): the translation, else the item's English name */
    public Component m_7626_(ItemStack stack) {
        // The game's getName is a plain translatable component; this stub adds the English name as
        // a fallback, so text shows readably without language files.
        return Component.m_264568_(m_5671_(stack), englishName(BuiltInRegistries.f_257033_.m_7981_(this)));
    }

    /** getMaxStackSize */
    public int m_41459_() {
        return maxStackSize;
    }

    /** getMaxDamage */
    public int m_41462_() {
        return maxDamage;
    }

    /** canBeDepleted (damageable) */
    public boolean m_41465_() {
        return maxDamage > 0;
    }

    /** getRarity(ItemStack): enchanted stacks rise to rare (rare to epic) */
    public Rarity m_41460_(ItemStack stack) {
        if (!stack.m_41793_()) {
            return rarity;
        }
        switch (rarity) {
            case COMMON:
            case UNCOMMON:
                return Rarity.RARE;
            case RARE:
                return Rarity.EPIC;
            default:
                return rarity;
        }
    }

    /** stand-in helper: "diamond_sword" -> "Diamond Sword" (the English name vanilla shows) */
    public static String englishName(ResourceLocation id) {
        // The game takes names from language files; this helper builds one from the id. For
        // example, "lily_of_the_valley" splits into lily, of, the, valley, and since "of" and
        // "the" are not first they stay lowercase, giving "Lily of the Valley". Ids the rules get
        // wrong go in the special-name table.
        String path = id.m_135815_();
        String special = SPECIAL_NAMES.get(path);
        if (special != null) {
            return special;
        }
        StringBuilder b = new StringBuilder();
        for (String word : path.split("[_/]")) {
            if (word.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(' ');
                if (word.equals("of") || word.equals("and") || word.equals("on") || word.equals("the")) {
                    b.append(word);
                    continue;
                }
            }
            b.append(word.substring(0, 1).toUpperCase(Locale.ROOT)).append(word.substring(1));
        }
        return b.toString();
    }

    @Override
    public String toString() {
        return BuiltInRegistries.f_257033_.m_7981_(this).m_135815_();
    }

    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;

        /** stacksTo */
        public Properties m_41487_(int max) {
            this.maxStackSize = max;
            return this;
        }

        /** durability (also makes the item unstackable) */
        public Properties m_41503_(int durability) {
            this.maxDamage = durability;
            this.maxStackSize = 1;
            return this;
        }

        /** rarity */
        public Properties m_41497_(Rarity rarity) {
            this.rarity = rarity;
            return this;
        }
    }
}
