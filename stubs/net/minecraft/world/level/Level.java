// Stand-in for Minecraft's net.minecraft.world.level.Level (plain host replacement, not the game's code).
package net.minecraft.world.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;

public abstract class Level implements LevelAccessor {
    public final boolean f_46443_;

    protected Level(boolean isClientSide) {
        this.f_46443_ = isClientSide;
    }

    /** getServer: null on the client side. */
    public MinecraftServer m_7654_() {
        return null;
    }

    /** registryAccess: the built-in registries. */
    public RegistryAccess m_9598_() {
        return RegistryAccess.BUILTIN;
    }
}
