// Stand-in for Minecraft's net.minecraft.world.flag.FeatureFlagRegistry (plain host replacement, not the game's code).
package net.minecraft.world.flag;

public class FeatureFlagRegistry {
    private final FeatureFlagSet all = new FeatureFlagSet();

    FeatureFlagRegistry() {
    }

    /** allFlags */
    public FeatureFlagSet m_247355_() {
        return all;
    }
}
