// Stand-in for Forge's net.minecraftforge.registries.ForgeRegistry (plain host replacement, not the game's code).
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/** A keyed registry; a key registered again (a fresh host start in the same JVM) takes the new value. */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final Map<ResourceLocation, V> values = new LinkedHashMap<>();

    @Override
    public synchronized void register(ResourceLocation key, V value) {
        values.put(key, value);
    }
}
