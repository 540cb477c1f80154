/*
 * Static helpers that fit a string into maxWidth, either by cutting it and adding "..." or by
 * scaling it down. Text that already fits is drawn unchanged in every method; the centred variants
 * centre on centerX and take no shadow argument.
 */
package com.example.examplemod.marketplace.gui;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class TextRenderHelper {
    
    public static void drawTruncated(GuiGraphics gfx, Font font, String text, int x, int y, int maxWidth, int color, boolean shadow) {
        int textWidth = font.m_92895_(text);
        if (textWidth <= maxWidth) {
            gfx.m_280056_(font, text, x, y, color, shadow);
        } else {
            // Truncate with ellipsis
            String truncated = font.m_92834_(text, maxWidth - font.m_92895_("...")) + "...";
            // The ellipsis width is taken out of maxWidth before cutting, so prefix plus "..."
            // stays within maxWidth.
            gfx.m_280056_(font, truncated, x, y, color, shadow);
        }
    }
    
    public static void drawCenteredTruncated(GuiGraphics gfx, Font font, String text, int centerX, int y, int maxWidth, int color) {
        int textWidth = font.m_92895_(text);
        if (textWidth <= maxWidth) {
            gfx.m_280137_(font, text, centerX, y, color);
        } else {
            // Truncate with ellipsis
            String truncated = font.m_92834_(text, maxWidth - font.m_92895_("...")) + "...";
            // Same cut as drawTruncated, centred on centerX.
            gfx.m_280137_(font, truncated, centerX, y, color);
        }
    }
    
    public static void drawScaled(GuiGraphics gfx, Font font, String text, int x, int y, int maxWidth, int color, boolean shadow) {
        int textWidth = font.m_92895_(text);
        if (textWidth <= maxWidth) {
            // Text fits, draw normally
            gfx.m_280056_(font, text, x, y, color, shadow);
        } else {
            // Calculate scale to fit
            float scale = (float) maxWidth / textWidth;
            // With maxWidth 50 and a 100 px string, scale is 0.5; text is drawn at the origin
            // after moving to x, y, so its left and top edges stay at x and y.
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(x, y, 0);
            gfx.m_280168_().m_85841_(scale, scale, 1.0f);
            gfx.m_280056_(font, text, 0, 0, color, shadow);
            gfx.m_280168_().m_85849_();
        }
    }
    
    public static void drawCenteredScaled(GuiGraphics gfx, Font font, String text, int centerX, int y, int maxWidth, int color) {
        int textWidth = font.m_92895_(text);
        if (textWidth <= maxWidth) {
            // Text fits, draw normally
            gfx.m_280137_(font, text, centerX, y, color);
        } else {
            // Calculate scale to fit
            float scale = (float) maxWidth / textWidth;
            // The text is drawn at minus half its unscaled width so it stays centred on centerX
            // after scaling; this path draws without shadow.
            gfx.m_280168_().m_85836_();
            gfx.m_280168_().m_252880_(centerX, y, 0);
            gfx.m_280168_().m_85841_(scale, scale, 1.0f);
            gfx.m_280056_(font, text, -font.m_92895_(text) / 2, 0, color, false);
            gfx.m_280168_().m_85849_();
        }
    }
}
