// Stand-in for Forge's net.minecraftforge.event.server.ServerStoppingEvent (plain host replacement, not the game's code).
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
