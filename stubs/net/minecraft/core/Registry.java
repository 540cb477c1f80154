// Stand-in for Minecraft's net.minecraft.core.Registry (plain host replacement, not the game's code).
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Stand-in registry: id -> value in registration order. A registry made with a default id (items and blocks:
 * "minecraft:air") answers get(unknown id) with that default value and getKey(unregistered value) with the
 * default id, like the game's defaulted registries; otherwise they answer null.
 */
public class Registry<T> implements Iterable<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> holders = new IdentityHashMap<>();

    public Registry(ResourceKey<? extends Registry<T>> key, String defaultId) {
        this.key = key;
        this.defaultId = defaultId == null ? null : new ResourceLocation(defaultId);
    }

    /** stand-in helper: registers value under id ("minecraft:" when no namespace) and returns it */
    public synchronized T register(String id, T value) {
        ResourceLocation loc = new ResourceLocation(id);
        if (byId.containsKey(loc)) {
            throw new IllegalStateException("Duplicate registration of " + loc + " in " + key.m_135782_());
        }
        byId.put(loc, value);
        holders.put(value, new Holder.Reference<>(ResourceKey.m_135785_(key, loc), value));
        return value;
    }

    /** stand-in helper: the holder of a registered value (builtInRegistryHolder); throws if not registered */
    public synchronized Holder.Reference<T> holder(T value) {
        Holder.Reference<T> h = holders.get(value);
        if (h == null) {
            throw new IllegalStateException("Not registered in " + key.m_135782_() + ": " + value);
        }
        return h;
    }

    /** get(id): the default value (air) for an unknown id in a defaulted registry, else null */
    public synchronized T m_7745_(ResourceLocation id) {
        T v = id == null ? null : byId.get(id);
        if (v == null && defaultId != null) {
            return byId.get(defaultId);
        }
        return v;
    }

    /** getOptional(id): empty for an unknown id */
    public synchronized Optional<T> m_6612_(ResourceLocation id) {
        return Optional.ofNullable(id == null ? null : byId.get(id));
    }

    /** getKey(value) */
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = holders.get(value);
        return h != null ? h.m_205785_().m_135782_() : defaultId;
    }

    /** containsKey(id) */
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return new java.util.ArrayList<>(byId.values()).iterator();
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
