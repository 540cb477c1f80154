// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (plain host replacement, not the game's code).
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private final ServerLevel serverLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
        this.serverLevel = level;
    }

    /** serverLevel */
    public ServerLevel m_284548_() {
        return serverLevel;
    }

    @Override
    public MinecraftServer m_20194_() {
        return f_8924_;
    }

    /** createCommandSourceStack: this player, with the permission level the server gives it. */
    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(f_8924_, serverLevel, this, f_8924_.m_129944_(m_36316_()));
    }
}
