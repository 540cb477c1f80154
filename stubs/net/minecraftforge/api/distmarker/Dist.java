// Stand-in for Forge's net.minecraftforge.api.distmarker.Dist (plain host replacement, not the game's code).
package net.minecraftforge.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
