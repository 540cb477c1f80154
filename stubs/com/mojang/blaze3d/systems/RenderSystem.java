// Stand-in for Minecraft's com.mojang.blaze3d.systems.RenderSystem (plain host replacement, not the game's code).
package com.mojang.blaze3d.systems;

/** No renderer in the host: every call is a no-op. */
public final class RenderSystem {
    private RenderSystem() {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }
}
