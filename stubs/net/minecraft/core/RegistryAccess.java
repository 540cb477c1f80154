// Stand-in for Minecraft's net.minecraft.core.RegistryAccess (plain host replacement, not the game's code).
package net.minecraft.core;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** registryOrThrow */
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    /** stand-in helper: the access every Level hands out, backed by BuiltInRegistries */
    RegistryAccess BUILTIN = new RegistryAccess() {
        @Override
        @SuppressWarnings("unchecked")
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            Registry<?> r = BuiltInRegistries.byKey(key);
            if (r == null) {
                throw new IllegalStateException("Missing registry: " + key);
            }
            return (Registry<E>) r;
        }
    };
}
