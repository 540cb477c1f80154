// Stand-in for Minecraft's net.minecraft.world.level.LevelAccessor (plain host replacement, not the game's code).
package net.minecraft.world.level;

public interface LevelAccessor {
}
