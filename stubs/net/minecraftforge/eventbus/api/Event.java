// Stand-in for Forge's net.minecraftforge.eventbus.api.Event (plain host replacement, not the game's code).
package net.minecraftforge.eventbus.api;

public class Event {
    public Event() {
    }
}
