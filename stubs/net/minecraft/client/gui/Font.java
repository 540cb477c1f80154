// Stand-in for Minecraft's net.minecraft.client.gui.Font (plain host replacement, not the game's code).
package net.minecraft.client.gui;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;

/** A font with a fixed advance per character; formatting codes (section sign + code) take no width. */
public class Font {
    /** Horizontal advance of every visible character, in GUI pixels. */
    public static final int ADVANCE = 6;

    public final int f_92710_ = 9;

    public int m_92895_(String text) {
        return visibleLength(text) * ADVANCE;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            if (text.charAt(i) == ChatFormatting.PREFIX_CODE && i + 1 < text.length()) {
                i += 2;
                continue;
            }
            if (width + ADVANCE > maxWidth) {
                break;
            }
            width += ADVANCE;
            i++;
        }
        return text.substring(0, i);
    }

    /** Host helper: the text without formatting codes, as it shows on screen. */
    public static String strip(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == ChatFormatting.PREFIX_CODE && i + 1 < text.length()) {
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static int visibleLength(String text) {
        return text == null ? 0 : strip(text).length();
    }
}
