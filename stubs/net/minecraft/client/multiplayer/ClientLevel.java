// Stand-in for Minecraft's net.minecraft.client.multiplayer.ClientLevel (plain host replacement, not the game's code).
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;

/** The client's copy of the world (client side). */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }
}
