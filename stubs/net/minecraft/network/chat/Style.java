// Stand-in for Minecraft's net.minecraft.network.chat.Style (plain host replacement, not the game's code).
package net.minecraft.network.chat;

import java.util.Objects;
import net.minecraft.ChatFormatting;

/**
 * Immutable text style in which each with-method returns a new Style. It lacks Minecraft's
 * insertion and font fields and the getters for bold and the other flags.
 */
public class Style {
    /** EMPTY */
    public static final Style f_131099_ = new Style(null, null, null, null, null, null, null, null);

    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough,
                  Boolean obfuscated, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    /** getColor */
    public TextColor m_131135_() {
        return color;
    }

    /** withColor(TextColor) */
    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withColor(ChatFormatting) */
    public Style m_131140_(ChatFormatting f) {
        return m_131148_(f != null ? TextColor.m_131270_(f) : null);
    }

    /** withColor(int rgb) */
    public Style m_178520_(int rgb) {
        return m_131148_(TextColor.m_131266_(rgb));
    }

    /** withBold */
    public Style m_131136_(Boolean b) {
        return new Style(color, b, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    /** withClickEvent */
    public Style m_131142_(ClickEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, e, hoverEvent);
    }

    /** withHoverEvent */
    public Style m_131144_(HoverEvent e) {
        return new Style(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, e);
    }

    /** applyFormat(ChatFormatting) */
    public Style m_131157_(ChatFormatting f) {
        switch (f) {
            case BOLD: return new Style(color, true, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case ITALIC: return new Style(color, bold, true, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
            case UNDERLINE: return new Style(color, bold, italic, true, strikethrough, obfuscated, clickEvent, hoverEvent);
            case STRIKETHROUGH: return new Style(color, bold, italic, underlined, true, obfuscated, clickEvent, hoverEvent);
            case OBFUSCATED: return new Style(color, bold, italic, underlined, strikethrough, true, clickEvent, hoverEvent);
            case RESET: return f_131099_;
            default: return m_131140_(f);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Style s && Objects.equals(s.color, color) && Objects.equals(s.bold, bold)
                && Objects.equals(s.italic, italic) && Objects.equals(s.underlined, underlined)
                && Objects.equals(s.strikethrough, strikethrough) && Objects.equals(s.obfuscated, obfuscated)
                && Objects.equals(s.clickEvent, clickEvent) && Objects.equals(s.hoverEvent, hoverEvent);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated, clickEvent, hoverEvent);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + ", clickEvent=" + clickEvent
                + ", hoverEvent=" + hoverEvent + "}";
    }
}
