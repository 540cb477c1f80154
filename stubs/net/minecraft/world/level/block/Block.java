// Stand-in for Minecraft's net.minecraft.world.level.block.Block (plain host replacement, not the game's code).
package net.minecraft.world.level.block;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;

public class Block implements ItemLike {
    private final BlockState defaultState;

    public Block() {
        this.defaultState = new BlockState(this);
    }

    /** builtInRegistryHolder */
    public Holder.Reference<Block> m_204297_() {
        return BuiltInRegistries.f_256975_.holder(this);
    }

    /** defaultBlockState */
    public BlockState m_49966_() {
        return defaultState;
    }

    /** asItem: the item of the same id, air when there is none */
    @Override
    public Item m_5456_() {
        return BuiltInRegistries.f_257033_.m_7745_(BuiltInRegistries.f_256975_.m_7981_(this));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.f_256975_.m_7981_(this) + "}";
    }
}
