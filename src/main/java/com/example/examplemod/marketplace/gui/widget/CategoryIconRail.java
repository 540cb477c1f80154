/*
 * A vertical column of category icons that the owning screen draws each frame and feeds clicks
 * into; a left click on an icon makes that category active and reports it through the callback
 * given to the constructor. render lays out every enum constant top to bottom at a fixed pitch,
 * marks the active one and records which icon lies under the mouse. renderTooltip reads that
 * recorded hover, so it must be called after render in the same frame. mouseClicked repeats the
 * same layout arithmetic for hit-testing, so any change to spacing or centering has to be made in
 * both places.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;

/**
 * Icon-only category rail for filtering marketplace items.
 * 
 * Features:
 * - Selected state: accent bar on the left edge
 * - Hover tooltip: Category label
 */
public class CategoryIconRail {
    
    /**
     * Declaration order is the top-to-bottom order used both for drawing and for click
     * hit-testing, and ALL is the initial active category.
     */
    public enum Category {
        ALL("All", Items.f_42009_),
        STALLS("Stalls", Items.f_42438_),
        COMBAT("Combat", Items.f_42388_),
        TOOLS("Tools", Items.f_42390_),
        MATERIALS("Materials", Items.f_42416_),
        MAGIC("Magic", Items.f_42690_),
        TECH("Tech", Items.f_42451_),
        MISC("Misc", Items.f_42449_);
        
        public final String label;
        public final ItemStack icon;
        
        Category(String label, ItemLike iconItem) {
            this.label = label;
            // The stack is built once per constant when the enum is initialised and is shared by
            // every rail instance.
            this.icon = new ItemStack(iconItem);
        }
    }
    
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    private final Consumer<Category> onCategorySelected;
    
    /**
     * Changes only through a left click in mouseClicked or through setActiveCategory.
     */
    private Category activeCategory = Category.ALL;
    /**
     * Written by render and read by renderTooltip; null means no icon was under the mouse on the
     * last render.
     */
    private Category hoveredCategory = null;
    
    // Layout constants
    private static final int ICON_SIZE = 28;
    /**
     * Each icon takes a 36 px pitch (28 + 8), so the eight icons span y + 6 to y + 286; neither
     * render nor mouseClicked compares this against height.
     */
    private static final int ICON_SPACING = 8;
    private static final int PADDING = 6;
    private static final int ACCENT_BAR_WIDTH = 3;
    
    // Colors
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int HOVER_GLOW = 0x30FFFFFF;
    private static final int ACCENT_BAR = 0xFFFFD700; // Gold
    
    public CategoryIconRail(int x, int y, int width, int height, Font font, 
                           Consumer<Category> onCategorySelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onCategorySelected = onCategorySelected;
    }
    
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        // Enable scissor clipping
        gfx.m_280588_(x, y, x + width, y + height);
        
        // Panel background
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        
        // Top highlight
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        // Inner shadow
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);
        
        // Cleared before the loop so a hover from an earlier frame does not survive once the mouse
        // has left every icon.
        hoveredCategory = null;
        int currentY = y + PADDING;
        
        for (Category category : Category.values()) {
            renderCategoryIcon(gfx, category, currentY, mouseX, mouseY);
            currentY += (ICON_SIZE + ICON_SPACING);
        }
        
        gfx.m_280618_(); // Disable scissor
    }
    
    private void renderCategoryIcon(GuiGraphics gfx, Category category, int iconY, int mouseX, int mouseY) {
        // Example: with width 40 the icon box starts at x + 6; a width under 28 gives a negative
        // offset, so the box sticks out to the left.
        int iconX = x + (width - ICON_SIZE) / 2; // Centered horizontally
        
        // Half-open bounds: pixel iconY + 28 already belongs to the 8 px gap below, and the gap
        // matches no category.
        boolean isHovered = mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                           mouseY >= iconY && mouseY < iconY + ICON_SIZE;
        boolean isActive = (category == activeCategory);
        
        if (isHovered) {
            hoveredCategory = category;
        }
        
        // Hover highlight
        if (isHovered) {
            gfx.m_280509_(iconX, iconY, iconX + ICON_SIZE, iconY + ICON_SIZE, HOVER_GLOW);
        }
        
        // Active state: Accent bar on left edge
        if (isActive) {
            // The bar is placed from the rail's left edge (x + 2 to x + 5), not from the icon box,
            // and is as tall as the icon.
            gfx.m_280509_(x + 2, iconY, x + 2 + ACCENT_BAR_WIDTH, iconY + ICON_SIZE, ACCENT_BAR);
        }
        
        // Icon (centered)
        int itemX = iconX + (ICON_SIZE - 16) / 2;
        int itemY = iconY + (ICON_SIZE - 16) / 2;
        gfx.m_280480_(category.icon, itemX, itemY);
    }
    
    public void renderTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
        // Relies on the hover that the most recent render recorded.
        if (hoveredCategory == null) return;
        
        // Tooltip with z-offset to render on top
        int tooltipX = mouseX + 10;
        int tooltipY = mouseY + 8;
        
        Minecraft mc = Minecraft.m_91087_();
        int screenWidth = mc.m_91268_().m_85445_();
        int screenHeight = mc.m_91268_().m_85446_();
        
        Component label = Component.m_237113_(hoveredCategory.label);
        // Box size is the text width plus 8 px of padding, with a fixed height of 18.
        int tooltipWidth = font.m_92852_(label) + 8;
        int tooltipHeight = 18;
        
        // Keep tooltip on screen
        if (tooltipX + tooltipWidth > screenWidth) {
            // Example: screen width 320, text box 48, mouse at 270 gives tooltipX 280; 280 + 48 >
            // 320, so it moves to 320 - 48 - 4 = 268.
            tooltipX = screenWidth - tooltipWidth - 4;
        }
        if (tooltipY + tooltipHeight > screenHeight) {
            tooltipY = screenHeight - tooltipHeight - 4;
        }
        
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(0, 0, 500);
        
        // Disable depth testing so tooltip renders on top
        RenderSystem.disableDepthTest();
        gfx.m_280557_(font, label, tooltipX, tooltipY);
        // Depth testing is turned back on right after the text so that later drawing in the frame
        // is unaffected.
        RenderSystem.enableDepthTest();
        
        gfx.m_280168_().m_85849_();
    }
    
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0 is handled; other buttons return false so the caller can pass the event
        // on.
        if (button != 0) return false;
        
        int currentY = y + PADDING;
        for (Category category : Category.values()) {
            int iconX = x + (width - ICON_SIZE) / 2;
            
            if (mouseX >= iconX && mouseX < iconX + ICON_SIZE &&
                mouseY >= currentY && mouseY < currentY + ICON_SIZE) {
                // The active category is stored before the callback runs, so the callback already
                // sees the new value through getActiveCategory.
                activeCategory = category;
                onCategorySelected.accept(category);
                return true;
            }
            currentY += (ICON_SIZE + ICON_SPACING);
        }
        
        return false;
    }
    
    // Getters and setters
    public Category getActiveCategory() {
        return activeCategory;
    }
    
    /**
     * Does not fire the callback; a null argument leaves no constant equal to activeCategory, so
     * no accent bar is drawn.
     */
    public void setActiveCategory(Category category) {
        this.activeCategory = category;
    }
}
