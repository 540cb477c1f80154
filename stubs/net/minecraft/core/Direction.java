// Stand-in for Minecraft's net.minecraft.core.Direction (plain host replacement, not the game's code).
package net.minecraft.core;

public enum Direction {
}
