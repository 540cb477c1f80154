// Stand-in for Minecraft's net.minecraft.client.gui.GuiGraphics (plain host replacement, not the game's code).
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing. Every text it is asked to draw is recorded with its screen position (the pose's
 * translation and scale applied), and so is every item and texture, as "[item name]" or "[texture]";
 * what lies wholly outside the active scissor rectangle is left out, as it would not show.
 */
public class GuiGraphics {
    /** One drawn text: screen position of its top-left corner and the visible characters. */
    public record DrawnText(int x, int y, String text) {
    }

    private static final int LINE_HEIGHT = 9;

    private final PoseStack pose = new PoseStack();
    private final Deque<int[]> scissors = new ArrayDeque<>();
    private final List<DrawnText> drawn = new ArrayList<>();

    /** Host helper: every text drawn so far, in drawing order. */
    public List<DrawnText> drawnTexts() {
        return Collections.unmodifiableList(drawn);
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        record(font, text, x, y);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    public int m_280488_(Font font, String text, int x, int y, int color) {
        return m_280056_(font, text, x, y, color, true);
    }

    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    public void m_280137_(Font font, String text, int x, int y, int color) {
        m_280056_(font, text, x - font.m_92895_(text) / 2, y, color, true);
    }

    public void m_280153_(Font font, ItemStack stack, int mouseX, int mouseY) {
        m_280557_(font, stack.m_41786_(), mouseX, mouseY);
    }

    public void m_280557_(Font font, Component text, int mouseX, int mouseY) {
        record(font, text.getString(), mouseX + 12, mouseY - 12);
    }

    public void m_280245_(Font font, List<? extends FormattedCharSequence> lines, int mouseX, int mouseY) {
        for (int i = 0; i < lines.size(); i++) {
            record(font, textOf(lines.get(i)), mouseX + 12, mouseY - 12 + i * 10);
        }
    }

    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
        record("[" + texture + "]", x, y, width, height);
    }

    public void m_280480_(ItemStack stack, int x, int y) {
        if (!stack.m_41619_()) {
            record("[" + stack.m_41786_().getString() + "]", x, y, 16, 16);
        }
    }

    public void m_280588_(int x1, int y1, int x2, int y2) {
        int[] rect = {x1, y1, x2, y2};
        int[] outer = scissors.peek();
        if (outer != null) {
            rect = new int[] {Math.max(x1, outer[0]), Math.max(y1, outer[1]),
                    Math.min(x2, outer[2]), Math.min(y2, outer[3])};
        }
        scissors.push(rect);
    }

    public void m_280618_() {
        scissors.pop();
    }

    private void record(Font font, String text, int x, int y) {
        String visible = Font.strip(text);
        record(visible, x, y, font.m_92895_(visible), LINE_HEIGHT);
    }

    private void record(String visible, int x, int y, int width, int height) {
        int sx = pose.screenX(x);
        int sy = pose.screenY(y);
        int[] clip = scissors.peek();
        if (clip != null) {
            int w = (int) Math.round(width * pose.scaleX());
            int h = (int) Math.round(height * pose.scaleY());
            if (sx >= clip[2] || sy >= clip[3] || sx + w <= clip[0] || sy + h <= clip[1]) {
                return;
            }
        }
        drawn.add(new DrawnText(sx, sy, visible));
    }

    private static String textOf(FormattedCharSequence line) {
        StringBuilder sb = new StringBuilder();
        line.m_13731_((index, style, codePoint) -> {
            sb.appendCodePoint(codePoint);
            return true;
        });
        return sb.toString();
    }
}
