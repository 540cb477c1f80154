// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagSet (plain host replacement, not the game's code).
package net.minecraft.world.flag;

public final class FeatureFlagSet {
    FeatureFlagSet() {
    }
}
