/*
 * Draws a tab-style button as flat rectangles: a border-coloured rectangle, then the fill inset by
 * 1 px over it. Colours come from the selected flag fixed at construction, the hover field
 * f_93622_ and, for the text of an unselected tab, f_93623_. A label wider than the button minus 4
 * px is scaled down to fit rather than cut short.
 */
package com.example.examplemod.marketplace.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

public class TabButton extends Button {
    
    private final boolean selected;
    
    public TabButton(int x, int y, int width, int height, Component message, boolean selected, Button.OnPress onPress) {
        super(x, y, width, height, message, onPress, Button.f_252438_);
        this.selected = selected;
    }
    
    @Override
    protected void m_87963_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        boolean hovered = this.f_93622_;
        
        // Modern flat colors
        int bg = selected ? 0xFF3C82FF : (hovered ? 0xFF4C5866 : 0xFF343A44);
        // Selected overrides hover for both fill and border.
        int border = selected ? 0xFF74A7FF : 0xFF404552;
        int textColor = selected ? 0xFFFFFFFF : (this.f_93623_ ? 0xFFE6E6E6 : 0xFFAAAAAA);
        
        // Draw background with border
        int x0 = this.m_252754_();
        int y0 = this.m_252907_();
        int x1 = x0 + this.f_93618_;
        int y1 = y0 + this.f_93619_;
        
        // Draw border
        gfx.m_280509_(x0, y0, x1, y1, border);
        // Draw background (inset by 1px to show border)
        gfx.m_280509_(x0 + 1, y0 + 1, x1 - 1, y1 - 1, bg);
        
        // Selected state: remove bottom border to connect with content
        if (selected) {
            // Repaints a strip from 1 px above to 1 px below the bottom edge in the fill colour,
            // covering the bottom border line.
            gfx.m_280509_(x0 + 1, y1 - 1, x1 - 1, y1 + 1, bg);
        }
        
        // Draw text with truncation if needed
        Font font = Minecraft.m_91087_().f_91062_;
        String labelText = this.m_6035_().getString();
        int textWidth = font.m_92895_(labelText);
        int availableWidth = f_93618_ - 4; // 2px padding on each side
        
        if (textWidth > availableWidth) {
            // Scale down text to fit
            float scale = (float) availableWidth / textWidth;
            gfx.m_280168_().m_85836_();
            // With width 40 the budget is 36; a 48 px label gives scale 36 / 48 = 0.75, the y term
            // centres an 8 * scale tall line, and drawing at minus half the unscaled width centres
            // the scaled label on x0 + width / 2.
            gfx.m_280168_().m_252880_(x0 + f_93618_ / 2.0f, y0 + (f_93619_ - 8.0f * scale) / 2.0f, 0);
            gfx.m_280168_().m_85841_(scale, scale, 1.0f);
            gfx.m_280056_(font, labelText, -font.m_92895_(labelText) / 2, 0, textColor, false);
            gfx.m_280168_().m_85849_();
        } else {
            // Draw normally centered
            int labelX = x0 + (f_93618_ - textWidth) / 2;
            // Treats the label as 8 px tall, so height 20 places it at y0 + 6.
            int labelY = y0 + (f_93619_ - 8) / 2;
            gfx.m_280056_(font, labelText, labelX, labelY, textColor, false);
        }
    }
}
