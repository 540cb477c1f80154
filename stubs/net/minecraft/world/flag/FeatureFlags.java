// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlags (plain host replacement, not the game's code).
package net.minecraft.world.flag;

public class FeatureFlags {
    /** REGISTRY */
    public static final FeatureFlagRegistry f_244280_ = new FeatureFlagRegistry();

    private FeatureFlags() {
    }
}
