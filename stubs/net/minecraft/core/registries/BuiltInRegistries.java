// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries (plain host replacement, not the game's code).
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * Stand-in: the item and block registries default to "minecraft:air" (unknown id -> air). The plain-named
 * fields ITEM, BLOCK and ENTITY_TYPE are stand-in aliases of the SRG-named ones.
 */
public class BuiltInRegistries {
    /** ITEM */
    public static final Registry<Item> f_257033_ = new Registry<>(Registries.f_256913_, "minecraft:air");
    /** BLOCK */
    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_, "minecraft:air");
    /** ENTITY_TYPE */
    public static final Registry<EntityType<?>> f_256780_ = new Registry<>(Registries.f_256939_, null);

    public static final Registry<Item> ITEM = f_257033_;
    public static final Registry<Block> BLOCK = f_256975_;
    public static final Registry<EntityType<?>> ENTITY_TYPE = f_256780_;

    static {
        // fill the vanilla entries whichever class is touched first
        Blocks.bootstrap();
        Items.bootstrap();
        try {
            Class.forName("net.minecraft.world.entity.EntityType");
        } catch (ClassNotFoundException e) {
            // no entity types
        }
    }

    private BuiltInRegistries() {
    }

    /** stand-in helper: the registry with that key, or null */
    public static Registry<?> byKey(ResourceKey<?> key) {
        if (key.equals(Registries.f_256913_)) {
            return f_257033_;
        }
        if (key.equals(Registries.f_256747_)) {
            return f_256975_;
        }
        if (key.equals(Registries.f_256939_)) {
            return f_256780_;
        }
        return null;
    }
}
