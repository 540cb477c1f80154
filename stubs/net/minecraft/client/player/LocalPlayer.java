// Stand-in for Minecraft's net.minecraft.client.player.LocalPlayer (plain host replacement, not the game's code).
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;

/** The player of the host's client: separate from its ServerPlayer, with its own capability copy. */
public class LocalPlayer extends AbstractClientPlayer {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }
}
