// Stand-in for Forge's net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent (plain host replacement, not the game's code).
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

public final class RegisterCapabilitiesEvent extends Event {
    public <T> void register(Class<T> type) {
        CapabilityManager.INSTANCE.get(type.getName(), true);
    }
}
