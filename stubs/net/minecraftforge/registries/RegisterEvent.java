// Stand-in for Forge's net.minecraftforge.registries.RegisterEvent (plain host replacement, not the game's code).
package net.minecraftforge.registries;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus while loading: deferred registers add their entries. */
public class RegisterEvent extends Event {
    public RegisterEvent() {
    }
}
