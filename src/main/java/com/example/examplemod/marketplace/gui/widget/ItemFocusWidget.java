/*
 * Draws the detail panel for whatever entry the supplier returns at render time, so the panel
 * follows the selection without being told that it changed. For a non-empty entry, renderItemFocus
 * stacks its sections by passing a running y value from one step to the next: an enlarged icon
 * with an optional colour glow, the name, up to three modifier lines, the quantity, a divider, the
 * stats from ItemDisplayUtil and then a clipped, scrollable description. renderDescription
 * measures how far its content overflows and stores that in maxScrollOffset, which mouseScrolled
 * uses as its upper clamp, so scroll limits lag one render behind. Sold-price figures come from
 * ClientSoldStatsCache, and a request is made when the base identity key differs from the last one
 * seen.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.client.ClientSoldStatsCache;
import com.example.examplemod.marketplace.gui.ItemDisplayUtil;
import com.example.examplemod.util.ItemStackIdentity;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

/**
 * Item Focus panel of the marketplace.
 * 
 * Features:
 * - Large item preview (3x scale = 48x48px)
 * - Item name as header
 * - Price and availability stats
 * - Modifier lines (max 3)
 * - Scrollable description/details area
 */
public class ItemFocusWidget {
    
    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    
    /**
     * Called once at the start of every render, so a null result or a swapped entry shows on the
     * next frame.
     */
    private final Supplier<MarketEntryView> selectedItemSupplier;
    
    // Colors
    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int TEXT_PRIMARY = 0xFFFFFFFF;
    private static final int TEXT_SECONDARY = 0xFFAAAAAA;
    private static final int DIVIDER = 0xFF555555;
    
    // Layout constants
    private static final int FOCUS_PAD = 12;
    private static final int ICON_RENDER_SIZE = 48;  // 3x for large preview
    private static final int ICON_SIZE = 48;  // Same as ICON_RENDER_SIZE
    private static final int TOP_SECTION_HEIGHT = 80;
    private static final int PADDING = 12; // Same as FOCUS_PAD
    private static final int NAME_SPACING = 10;
    private static final int AVAILABILITY_SPACING = 6;
    private static final int DIVIDER_SPACING = 8;
    private static final int STATS_LINE_SPACING = 10;
    
    // Scrolling
    private int scrollOffset = 0;
    /**
     * Recomputed on each renderDescription; it stays 0 until a render with an entry, so scrolling
     * before then cannot move the content.
     */
    private int maxScrollOffset = 0;
    
    // Sold stats colors
    private static final int SOLD_STATS_COLOR = 0xFF55FFAA; // Green tint
    private static final int SOLD_STATS_LABEL = 0xFF88CC88; // Light green label
    
    // Track last identity key for detecting selection changes
    private String lastIdentityKey = "";
    
    public ItemFocusWidget(int x, int y, int width, int height, Font font,
                          Supplier<MarketEntryView> selectedItemSupplier) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedItemSupplier = selectedItemSupplier;
    }
    
    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        MarketEntryView selected = selectedItemSupplier.get();
        
        // Enable scissor clipping
        gfx.m_280588_(x, y, x + width, y + height);
        
        // Panel background
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        
        // Top highlight
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        // Inner shadow
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);
        
        // Covers both a supplier that returns null and an entry whose stack is empty.
        if (selected == null || selected.isEmpty()) {
            // Empty state
            String emptyText = "Select an item";
            int textWidth = font.m_92895_(emptyText);
            // The text is centred horizontally, and the - 4 lifts it by about half a line so it
            // sits near the vertical middle.
            gfx.m_280056_(font, emptyText,
                x + (width - textWidth) / 2,
                y + (height / 2) - 4,
                TEXT_SECONDARY,
                false);
        } else {
            renderItemFocus(gfx, selected);
        }
        
        gfx.m_280618_(); // Disable scissor
    }
    
    private void renderItemFocus(GuiGraphics gfx, MarketEntryView entry) {
        // Sections start 20 px below the panel top (12 px padding + 8).
        int currentY = y + FOCUS_PAD + 8;
        ItemStack stack = entry.getDisplayStack();
        
        // Large item icon (3x scale)
        int iconX = x + (width - ICON_RENDER_SIZE) / 2; // Centered
        int iconY = currentY;
        
        // Optional radial glow behind item for rarity
        Integer rarityColor = extractRarityColor(stack);
        // The glow is drawn before the item so that the item appears on top of it.
        if (rarityColor != null) {
            // Draw soft radial glow behind item (centered at icon center)
            int glowCenterX = iconX + ICON_RENDER_SIZE / 2;
            int glowCenterY = iconY + ICON_RENDER_SIZE / 2;
            renderRadialGlow(gfx, glowCenterX, glowCenterY, ICON_RENDER_SIZE, rarityColor, 0.35f);
        }
        
        // Render item at 3x scale
        gfx.m_280168_().m_85836_();
        // The 16 px item is drawn at the origin of a transform offset to (iconX, iconY) and scaled
        // by 3, which yields the 48 px preview.
        gfx.m_280168_().m_252880_(iconX, iconY, 0);
        gfx.m_280168_().m_85841_(3.0f, 3.0f, 1.0f);
        gfx.m_280480_(stack, 0, 0);
        gfx.m_280168_().m_85849_();
        
        // Moves past the 48 px preview plus 10 px to the name line.
        currentY += ICON_RENDER_SIZE + NAME_SPACING;
        
        // Item name
        Component displayName = ItemDisplayUtil.getDisplayName(stack);
        gfx.m_280614_(font, displayName,
            x + FOCUS_PAD,
            currentY,
            TEXT_PRIMARY,
            false);
        // Fixed 20 px step below the name, whatever the name's length.
        currentY += 20;
        
        // Modifier lines (enchantments, attributes) - max 3
        List<Component> modifierLines = 
            ItemDisplayUtil.buildModifierLines(stack, 3);
        for (Component line : modifierLines) {
            gfx.m_280614_(font, line,
                x + FOCUS_PAD,
                currentY,
                TEXT_SECONDARY,
                false);
            currentY += STATS_LINE_SPACING;
        }
        // The extra 4 px gap is added only when at least one modifier line was drawn.
        if (!modifierLines.isEmpty()) currentY += 4;
        
        // Quantity available
        String qtyText = entry.getAvailableQty() + " available";
        gfx.m_280056_(font, qtyText,
            x + FOCUS_PAD,
            currentY,
            TEXT_SECONDARY,
            false);
        // Step of 22 px (6 + 16) below the quantity line to the divider.
        currentY += AVAILABILITY_SPACING + 16;
        
        // Divider line
        gfx.m_280509_(x + FOCUS_PAD, currentY,
                      x + width - FOCUS_PAD, currentY + 1,
                      DIVIDER);
        currentY += DIVIDER_SPACING;
        
        // Enhanced Stats section
        currentY = renderEnhancedItemStats(gfx, stack, x + FOCUS_PAD, currentY);
        
        // Scrollable description area
        int descAreaY = currentY;
        // The height is whatever remains above the bottom padding; if the sections above overran
        // the panel, this becomes zero or negative.
        int descAreaHeight = y + height - currentY - FOCUS_PAD;
        renderDescription(gfx, entry, x + FOCUS_PAD, descAreaY, width - FOCUS_PAD * 2, descAreaHeight);
    }
    
    /**
     * Each stat line is drawn only when its flag from extractStats is set, and each adds 10 px;
     * the returned y includes a trailing 10 px gap.
     */
    private int renderEnhancedItemStats(GuiGraphics gfx, ItemStack stack, int startX, int startY) {
        int currentY = startY;
        
        ItemDisplayUtil.ItemStats stats = ItemDisplayUtil.extractStats(stack);
        
        if (stats.hasDamage) {
            // Damage, speed and toughness are formatted to one decimal place; armor is passed to
            // the translation as its raw value.
            Component damageText = Component.m_237110_("gui.swells_marketplace.item_focus.attack_damage", String.format("%.1f", stats.damage));
            gfx.m_280056_(font, damageText.getString(), startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasAttackSpeed) {
            Component speedText = Component.m_237110_("gui.swells_marketplace.item_focus.attack_speed", String.format("%.1f", stats.attackSpeed));
            gfx.m_280056_(font, speedText.getString(), startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasArmor) {
            Component armorText = Component.m_237110_("gui.swells_marketplace.item_focus.armor", stats.armor);
            gfx.m_280056_(font, armorText.getString(), startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        // Toughness needs both the flag and a positive value, so a zero toughness is hidden.
        if (stats.hasToughness && stats.toughness > 0) {
            Component toughText = Component.m_237110_("gui.swells_marketplace.item_focus.toughness", String.format("%.1f", stats.toughness));
            gfx.m_280056_(font, toughText.getString(), startX, currentY, TEXT_PRIMARY, false);
            currentY += STATS_LINE_SPACING;
        }
        
        if (stats.hasDurability) {
            // Example: 40 / 250 = 0.16 shows red and 100 / 250 = 0.4 shows orange. This is float
            // division, so a zero maxDurability gives NaN or infinity instead of an exception,
            // both fail the < tests, and the line stays TEXT_PRIMARY.
            float durabilityPercent = (float)stats.durability / (float)stats.maxDurability;
            int color = TEXT_PRIMARY;
            if (durabilityPercent < 0.25f) color = 0xFFFF5555; // Red
            else if (durabilityPercent < 0.5f) color = 0xFFFFAA00; // Orange
            
            Component durText = Component.m_237110_("gui.swells_marketplace.item_focus.durability", stats.durability, stats.maxDurability);
            gfx.m_280056_(font, durText.getString(), startX, currentY, color, false);
            currentY += STATS_LINE_SPACING;
        }
        
        return currentY + 10;
    }
    
    private void renderDescription(GuiGraphics gfx, MarketEntryView entry, int descX, int descY, int descWidth, int descHeight) {
        // Enable clipping for scrollable area
        gfx.m_280588_(descX, descY, descX + descWidth, descY + descHeight);
        
        // Content is drawn shifted up by scrollOffset; lines above descY fall outside the clip
        // region set just before.
        int currentY = descY - scrollOffset;
        
        ItemStack stack = entry.getDisplayStack();
        
        // Price
        String priceText = "Price: " + entry.getPrice() + " credits";
        gfx.m_280056_(font, priceText, descX, currentY, TEXT_PRIMARY, false);
        currentY += 12;
        
        // Sold stats (7-day average, volume, last sale)
        currentY = renderSoldStats(gfx, entry, descX, currentY);
        
        // Item-specific information
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        // Only the number of enchantments is shown here, not their names or levels.
        if (!enchantments.isEmpty()) {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.item_focus.enchantments").getString(), descX, currentY, TEXT_SECONDARY, false);
            currentY += 10;
            
            String enchText = "  " + enchantments.size() + " enchantment(s)";
            gfx.m_280056_(font, enchText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }
        
        // Durability
        if (stack.m_41763_()) {
            // Remaining uses are m_41776_() minus m_41773_(); for example 250 and 60 print
            // "Durability: 190 / 250".
            int durability = stack.m_41776_() - stack.m_41773_();
            int maxDurability = stack.m_41776_();
            String durText = "Durability: " + durability + " / " + maxDurability;
            gfx.m_280056_(font, durText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }
        
        // Max stack size
        if (stack.m_41741_() > 1) {
            String stackText = "Max Stack: " + stack.m_41741_();
            gfx.m_280056_(font, stackText, descX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
        }
        
        // currentY + scrollOffset - descY is the full content height; for example, 150 px of
        // content in a 100 px area allows 50 px of scroll, and content that fits gives 0.
        maxScrollOffset = Math.max(0, currentY + scrollOffset - descY - descHeight);
        gfx.m_280618_(); // Disable scissor
    }
    
    /**
     * Render sold stats for the selected item.
     * Returns the updated Y position after rendering.
     */
    private int renderSoldStats(GuiGraphics gfx, MarketEntryView entry, int startX, int startY) {
        int currentY = startY;
        
        // Get the item's identity key
        String identityKey = ItemStackIdentity.getBaseIdentityKey(entry.getDisplayStack());
        
        // Empty or "empty" keys skip the sold-stats block entirely, and no request is made for
        // them.
        if (identityKey == null || identityKey.isEmpty() || identityKey.equals("empty")) {
            return currentY;
        }
        
        // Check if this is a new item - request stats if needed
        if (!identityKey.equals(lastIdentityKey)) {
            lastIdentityKey = identityKey;
            ClientSoldStatsCache.requestIfNeeded(identityKey);
        }
        
        // Check for cached empty result
        if (ClientSoldStatsCache.isCachedEmpty(identityKey)) {
            gfx.m_280056_(font, "7d Avg Sold: --", startX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
            return currentY;
        }
        
        // Get cached stats
        ClientSoldStatsCache.CachedSoldStats stats = ClientSoldStatsCache.get(identityKey);
        
        if (stats == null) {
            // Still loading
            gfx.m_280056_(font, "7d Stats: Loading...", startX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
            
            // Ensure request is pending
            ClientSoldStatsCache.requestIfNeeded(identityKey);
            return currentY;
        }
        
        if (!stats.hasData()) {
            gfx.m_280056_(font, "7d Avg Sold: --", startX, currentY, TEXT_SECONDARY, false);
            currentY += 12;
            return currentY;
        }
        
        // Render stats
        long avgPrice = stats.getAvgSoldUnitPrice();
        // These three lines use an 11 px step instead of the 12 px used elsewhere in the
        // description.
        gfx.m_280056_(font, "7d Avg Sold: " + avgPrice + " credits", startX, currentY, SOLD_STATS_COLOR, false);
        currentY += 11;
        
        String volumeText = "7d Volume: " + stats.getUnitsSold7d() + " (" + stats.getSalesCount7d() + " sales)";
        gfx.m_280056_(font, volumeText, startX, currentY, SOLD_STATS_LABEL, false);
        currentY += 11;
        
        // The last-sale line appears only when the timestamp is positive.
        if (stats.getLastSoldAtMs() > 0) {
            long timeSince = System.currentTimeMillis() - stats.getLastSoldAtMs();
            String timeAgo = formatTimeAgo(timeSince);
            
            String lastText = "Last: " + stats.getLastSoldUnitPrice() + " (" + timeAgo + ")";
            gfx.m_280056_(font, lastText, startX, currentY, TEXT_SECONDARY, false);
            currentY += 11;
        }
        
        currentY += 3; // Small padding after stats
        
        return currentY;
    }
    
    /**
     * Format time elapsed since a timestamp in a human-readable way.
     */
    private String formatTimeAgo(long millis) {
        // Each step divides with truncation: 5,400,000 ms gives 5400 s, then 90 min, then "1h
        // ago". A negative difference (timestamp ahead of the local clock) falls into "just now".
        long seconds = millis / 1000;
        if (seconds < 60) {
            return "just now";
        }
        long minutes = seconds / 60;
        if (minutes < 60) {
            return minutes + "m ago";
        }
        long hours = minutes / 60;
        if (hours < 24) {
            return hours + "h ago";
        }
        long days = hours / 24;
        return days + "d ago";
    }
    
    /**
     * The hit area is the whole panel with inclusive edges, not only the description area; the
     * event is consumed there even when there is nothing to scroll.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX >= x && mouseX <= x + width &&
            mouseY >= y && mouseY <= y + height) {
            // A delta of +1 scrolls up by 10 px. The offset stays between 0 and the overflow that
            // the last renderDescription measured.
            scrollOffset = Math.max(0, Math.min(maxScrollOffset, scrollOffset - (int)(delta * 10)));
            return true;
        }
        return false;
    }
    
    public void reset() {
        // Only the scroll position is cleared; lastIdentityKey is kept, so no new stats request
        // follows.
        scrollOffset = 0;
    }
    
    /**
     * Helper: Extract rarity color from item stack (name color or item rarity).
     * Returns null if no color found.
     */
    private Integer extractRarityColor(ItemStack stack) {
        // Check custom name color first
        TextColor nameColor = stack.m_41786_().m_7383_().m_131135_();
        if (nameColor != null) {
            return nameColor.m_131265_();
        }
        
        // Check item rarity using getStyleModifier
        try {
            Rarity rarity = stack.m_41791_();
            Style rarityStyle = rarity.getStyleModifier().apply(Style.f_131099_);
            TextColor rarityColor = rarityStyle.m_131135_();
            if (rarityColor == null) return null;
            return rarityColor.m_131265_();
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Helper: Render radial glow effect behind item.
     * Uses concentric rectangle fills with fading alpha (GuiGraphics compatible).
     */
    private void renderRadialGlow(GuiGraphics gfx, int centerX, int centerY, int size, int color, float intensity) {
        // Extract RGB (ignore alpha from original color)
        int rgb = color & 0x00FFFFFF;
        
        // Draw multiple concentric rectangles with decreasing alpha (outer = lower alpha)
        int layers = 5;
        // Layers are drawn from the largest to the smallest, and each fill covers the ones before
        // it. Example with size 48 and intensity 0.35: i = 5 gives a 72 px square at alpha 89, and
        // i = 1 gives a (int)(48 * 1.1) = 52 px square at alpha 3.
        for (int i = layers; i > 0; i--) {
            float progress = i / (float)layers;
            int layerSize = (int)(size * (1.0f + progress * 0.5f)); // Outer layers are larger
            
            // Quadratic falloff for smooth fade
            int baseAlpha = (int)(intensity * progress * progress * 255.0f);
            // The clamp takes effect only when intensity is above 1 or below 0.
            int alpha = Math.min(255, Math.max(0, baseAlpha));
            int layerColor = (alpha << 24) | rgb;
            
            int halfSize = layerSize / 2;
            gfx.m_280509_(
                centerX - halfSize,
                centerY - halfSize,
                centerX + halfSize,
                centerY + halfSize,
                layerColor);
        }
    }
}
