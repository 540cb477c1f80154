// Stand-in for Minecraft's net.minecraft.client.Options (plain host replacement, not the game's code).
package net.minecraft.client;

public class Options {
    /** The F3 debug overlay is shown. */
    public boolean f_92063_;
}
