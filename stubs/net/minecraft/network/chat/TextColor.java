// Stand-in for Minecraft's net.minecraft.network.chat.TextColor (plain host replacement, not the game's code).
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * RGB colour masked to 24 bits, with a name when built from a formatting code. fromLegacyFormat
 * builds a new object on each call, whereas Minecraft returns a shared instance.
 */
public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** getValue (RGB) */
    public int m_131265_() {
        return value;
    }

    /** fromLegacyFormat: null for non-colour formats */
    public static TextColor m_131270_(ChatFormatting f) {
        Integer c = f.m_126665_();
        return c == null ? null : new TextColor(c, f.m_126666_());
    }

    /** fromRgb */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return name != null ? name : String.format("#%06X", value);
    }
}
