// Stand-in for Minecraft's net.minecraft.ResourceLocationException (plain host replacement, not the game's code).
package net.minecraft;

public class ResourceLocationException extends RuntimeException {
    public ResourceLocationException(String message) {
        super(message);
    }
}
