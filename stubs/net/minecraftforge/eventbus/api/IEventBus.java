// Stand-in for Forge's net.minecraftforge.eventbus.api.IEventBus (plain host replacement, not the game's code).
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** An instance binds its non-static @SubscribeEvent methods; a Class binds its static ones. */
    void register(Object target);

    <T extends Event> void addListener(Consumer<T> consumer);

    /** Delivers the event to every listener of its type or a supertype; returns whether it was cancelled (never). */
    boolean post(Event event);
}
