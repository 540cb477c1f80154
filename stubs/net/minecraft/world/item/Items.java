// Stand-in for Minecraft's net.minecraft.world.item.Items (plain host replacement, not the game's code).
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in: the vanilla items the mod and its examples name. Fields exist for the ones the code refers to;
 * every other item is registered by id only (look up with get("diamond") or BuiltInRegistries.ITEM).
 * Tools, weapons and armour have durability and stack to 1.
 */
public class Items {
    /** AIR */
    public static final Item f_41852_ = register("air", new Item.Properties());
    /** CHEST */
    public static final Item f_42009_ = register("chest", new Item.Properties());
    /** BARRIER */
    public static final Item f_42127_ = register("barrier", new Item.Properties());
    /** DIAMOND_SWORD */
    public static final Item f_42388_ = register("diamond_sword", tool(1561));
    /** DIAMOND_PICKAXE */
    public static final Item f_42390_ = register("diamond_pickaxe", tool(1561));
    /** DIAMOND */
    public static final Item f_42415_ = register("diamond", new Item.Properties());
    /** IRON_INGOT */
    public static final Item f_42416_ = register("iron_ingot", new Item.Properties());
    /** GOLD_INGOT */
    public static final Item f_42417_ = register("gold_ingot", new Item.Properties());
    /** OAK_SIGN */
    public static final Item f_42438_ = register("oak_sign", new Item.Properties().m_41487_(16));
    /** MINECART */
    public static final Item f_42449_ = register("minecart", new Item.Properties().m_41487_(1));
    /** REDSTONE */
    public static final Item f_42451_ = register("redstone", new Item.Properties());
    /** ENCHANTED_BOOK */
    public static final Item f_42690_ = register("enchanted_book", new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    /** NETHERITE_SWORD */
    public static final Item f_42393_ = register("netherite_sword", tool(2031));

    static {
        for (String id : new String[]{
                "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "glass", "oak_log", "oak_planks",
                "crafting_table", "furnace", "torch",
                "coal_ore", "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore", "copper_ore", "deepslate_copper_ore",
                "gold_ore", "deepslate_gold_ore", "redstone_ore", "deepslate_redstone_ore", "emerald_ore",
                "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore",
                "nether_gold_ore", "nether_quartz_ore", "ancient_debris",
                "coal", "charcoal", "raw_iron", "raw_gold", "raw_copper", "copper_ingot", "netherite_ingot",
                "netherite_scrap", "emerald", "lapis_lazuli", "quartz", "iron_nugget", "gold_nugget", "stick", "string",
                "leather", "feather", "gunpowder", "bone", "flint", "arrow", "book", "experience_bottle", "blaze_rod",
                "redstone_torch", "repeater", "comparator", "piston", "sticky_piston", "hopper", "rail", "powered_rail",
                "observer", "lever", "dispenser", "apple", "bread", "beef", "cooked_beef", "carrot", "potato", "wheat",
                "rotten_flesh", "spider_eye", "slime_ball"}) {
            // These are plain Item instances: block ids get no BlockItem and foods get no food
            // properties, unlike the game.
            register(id, new Item.Properties());
        }
        for (String id : new String[]{"ender_pearl", "ender_eye", "egg", "snowball", "bucket"}) {
            register(id, new Item.Properties().m_41487_(16));
        }
        register("water_bucket", new Item.Properties().m_41487_(1));
        register("potion", new Item.Properties().m_41487_(1));
        register("golden_apple", new Item.Properties().m_41497_(Rarity.RARE));
        register("enchanted_golden_apple", new Item.Properties().m_41497_(Rarity.EPIC));
        register("totem_of_undying", new Item.Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
        register("nether_star", new Item.Properties().m_41497_(Rarity.UNCOMMON));
        String[] kinds = {"sword", "pickaxe", "axe", "shovel", "hoe"};
        String[] tiers = {"wooden", "stone", "iron", "golden", "diamond", "netherite"};
        int[] durability = {59, 131, 250, 32, 1561, 2031};
        for (int t = 0; t < tiers.length; t++) {
            for (String kind : kinds) {
                String id = tiers[t] + "_" + kind;
                if (!BuiltInRegistries.f_257033_.m_7804_(new ResourceLocation(id))) {
                    register(id, tool(durability[t]));
                }
            }
        }
        String[] pieces = {"helmet", "chestplate", "leggings", "boots"};
        int[] armourBase = {11, 16, 15, 13};
        String[] armourTiers = {"leather", "iron", "golden", "diamond", "netherite"};
        int[] armourFactor = {5, 15, 7, 33, 37};
        for (int t = 0; t < armourTiers.length; t++) {
            for (int p = 0; p < pieces.length; p++) {
                register(armourTiers[t] + "_" + pieces[p], tool(armourBase[p] * armourFactor[t]));
            }
        }
        register("bow", tool(384));
        register("crossbow", tool(465));
        register("trident", tool(250).m_41497_(Rarity.EPIC));
        register("shield", tool(336));
        register("shears", tool(238));
        register("fishing_rod", tool(64));
        register("flint_and_steel", tool(64));
    }

    private Items() {
    }

    /**
     * Only durability is set. The game's tools and armour also carry a tier, attack damage or
     * armour values, which these items lack.
     */
    private static Item.Properties tool(int durability) {
        return new Item.Properties().m_41503_(durability);
    }

    private static Item register(String id, Item.Properties properties) {
        return BuiltInRegistries.f_257033_.register("minecraft:" + id, new Item(properties));
    }

    /** stand-in helper: makes sure the items above are registered */
    public static void bootstrap() {
    }
}
