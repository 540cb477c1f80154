// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText (plain host replacement, not the game's code).
package net.minecraft.network.chat;

public interface FormattedText {
    /** EMPTY */
    FormattedText f_130760_ = () -> "";

    /** the plain text */
    String getString();
}
