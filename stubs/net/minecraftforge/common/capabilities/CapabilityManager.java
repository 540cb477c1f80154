// Stand-in for Forge's net.minecraftforge.common.capabilities.CapabilityManager (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

import java.util.HashMap;
import java.util.Map;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> providers = new HashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.get(type.getType(), false);
    }

    @SuppressWarnings("unchecked")
    synchronized <T> Capability<T> get(String realName, boolean registering) {
        // registering is ignored here; Forge registers the capability, rejecting repeats.
        return (Capability<T>) providers.computeIfAbsent(realName, Capability::new);
    }
}
