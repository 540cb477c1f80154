// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks (plain host replacement, not the game's code).
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;

/** Stand-in: the vanilla blocks the mod and its examples name, registered by id (look up with BuiltInRegistries.BLOCK). */
public class Blocks {
    /** AIR */
    public static final Block f_50016_ = register("air");

    static {
        for (String id : new String[]{
                "stone", "cobblestone", "dirt", "grass_block", "sand", "gravel", "glass", "oak_log", "oak_planks",
                "chest", "crafting_table", "furnace", "torch",
                "coal_ore", "deepslate_coal_ore", "iron_ore", "deepslate_iron_ore", "copper_ore", "deepslate_copper_ore",
                "gold_ore", "deepslate_gold_ore", "redstone_ore", "deepslate_redstone_ore", "emerald_ore",
                "deepslate_emerald_ore", "lapis_ore", "deepslate_lapis_ore", "diamond_ore", "deepslate_diamond_ore",
                "nether_gold_ore", "nether_quartz_ore", "ancient_debris"}) {
            register(id);
        }
    }

    private Blocks() {
    }

    private static Block register(String id) {
        return BuiltInRegistries.f_256975_.register("minecraft:" + id, new Block());
    }

    /** stand-in helper: makes sure the blocks above are registered */
    public static void bootstrap() {
    }
}
