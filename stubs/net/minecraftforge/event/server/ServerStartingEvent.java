// Stand-in for Forge's net.minecraftforge.event.server.ServerStartingEvent (plain host replacement, not the game's code).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
