// Stand-in for Minecraft's net.minecraft.util.Mth (plain host replacement, not the game's code).
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    /** clamp(int, int, int) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
