// Stand-in for Forge's net.minecraftforge.registries.IForgeRegistry (plain host replacement, not the game's code).
package net.minecraftforge.registries;

import net.minecraft.resources.ResourceLocation;

public interface IForgeRegistry<V> {
    void register(ResourceLocation key, V value);
}
