// Stand-in for Minecraft's net.minecraft.network.chat.MutableComponent (plain host replacement, not the game's code).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.ChatFormatting;
import net.minecraft.locale.Language;

/**
 * Literal or translatable text with appended siblings and a replaceable style. getString resolves
 * the translation through Language, formats it with the arguments, then adds each sibling's text.
 */
public class MutableComponent implements Component {
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?([A-Za-z%]|$)");

    private final String text;      // literal text, or null for a translatable
    private final String key;       // translation key
    private final String fallback;  // translatable fallback (null = the key)
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.f_131099_;

    private MutableComponent(String text, String key, String fallback, Object[] args) {
        this.text = text;
        this.key = key;
        this.fallback = fallback;
        this.args = args == null ? new Object[0] : args;
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null, null, null);
    }

    static MutableComponent translatable(String key, String fallback, Object[] args) {
        return new MutableComponent(null, key, fallback, args);
    }

    /** own text, translation resolved, without siblings */
    private String contents() {
        if (text != null) {
            return text;
        }
        String format = Language.m_128107_().m_118919_(key, fallback != null ? fallback : key);
        return format(format);
    }

    private String format(String format) {
        StringBuilder out = new StringBuilder();
        Matcher m = FORMAT.matcher(format);
        int pos = 0;
        int next = 0;
        try {
            while (m.find(pos)) {
                out.append(format, pos, m.start());
                String conv = m.group(2);
                if ("%".equals(conv) && m.group(0).equals("%%")) {
                    out.append('%');
                } else if ("s".equals(conv) || "d".equals(conv)) {
                    int index = m.group(1) != null ? Integer.parseInt(m.group(1)) - 1 : next++;
                    Object a = args[index];
                    out.append(a instanceof Component c ? c.getString() : String.valueOf(a));
                } else {
                    return format;
                }
                pos = m.end();
                if (m.end() == m.start()) {
                    break;
                }
            }
        } catch (RuntimeException e) {
            return format;
        }
        out.append(format.substring(Math.min(pos, format.length())));
        return out.toString();
    }

    @Override
    public String getString() {
        StringBuilder b = new StringBuilder(contents());
        for (Component c : siblings) {
            b.append(c.getString());
        }
        return b.toString();
    }

    @Override
    public Style m_7383_() {
        return style;
    }

    /** append(Component) */
    public MutableComponent m_7220_(Component c) {
        siblings.add(c);
        return this;
    }

    /** append(String) */
    public MutableComponent m_130946_(String s) {
        return m_7220_(Component.m_237113_(s));
    }

    /** withStyle(UnaryOperator<Style>) */
    public MutableComponent m_130938_(UnaryOperator<Style> op) {
        this.style = op.apply(style);
        return this;
    }

    /** withStyle(ChatFormatting) */
    public MutableComponent m_130940_(ChatFormatting f) {
        this.style = style.m_131157_(f);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && Objects.equals(c.text, text) && Objects.equals(c.key, key)
                && Arrays.equals(c.args, args) && c.siblings.equals(siblings) && c.style.equals(style);
    }

    @Override
    public int hashCode() {
        return Objects.hash(text, key, Arrays.hashCode(args), siblings, style);
    }

    @Override
    public String toString() {
        // Gives only the plain text; Minecraft's toString describes the contents, style and
        // siblings instead.
        return getString();
    }
}
