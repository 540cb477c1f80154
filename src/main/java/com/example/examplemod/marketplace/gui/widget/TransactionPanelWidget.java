package com.example.examplemod.marketplace.gui.widget;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;

/**
 * Right pane – quantity selector + Buy / List / Unlist button.
 */
public class TransactionPanelWidget {

    private static final Logger LOGGER = LogUtils.getLogger();
    private final int x, y, width, height;
    private final Font font;
    private final Supplier<MarketEntryView> selectedSupplier;
    private final Runnable onPrimaryAction;
    // Credits and seller breakdown data
    private Supplier<Long> creditsSupplier = () -> 0L;
    /**
     * These defaults let rendering and pricing run before any supplier is set, showing zero
     * credits and no seller rows.
     */
    private Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier = Collections::emptyList;
    private int quantity = 1;

    public enum Mode {BUY, SELL, UNLIST, VIEW}

    private Mode mode = Mode.BUY;

    // Scrolling for price breakdown
    private int priceBreakdownScrollOffset = 0;
    private static final int BREAKDOWN_LINE_HEIGHT = 10;
    private static final int MAX_BREAKDOWN_HEIGHT = 60; // Max 6 visible lines

    // Colors
    private static final int PANEL_SURFACE = 0xFF3A3F47;        // Elevated surface
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;        // Top highlight
    private static final int INNER_SHADOW_TOP = 0x40000000;     // Inner shadow
    private static final int BUTTON_BG = 0xFF3E4552;            // Button base
    private static final int BUTTON_HOVER = 0xFF4A5662;         // Hover state
    private static final int BUTTON_DISABLED = 0xFF2A2A2A;      // Disabled state
    private static final int PRIMARY_BUTTON = 0xFF4CAF50;       // Green
    private static final int PRIMARY_HOVER = 0xFF5FBF63;        // Green hover
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;         // Primary text
    private static final int TEXT_SECONDARY = 0xFFCFCFCF;       // Secondary text
    private static final int TEXT_DISABLED = 0xFF666666;        // Disabled text

    private static final int PADDING = 8;

    public TransactionPanelWidget(int x, int y, int width, int height, Font font,
                                  Supplier<MarketEntryView> selectedSupplier,
                                  Runnable onPrimaryAction) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.selectedSupplier = selectedSupplier;
        this.onPrimaryAction = onPrimaryAction;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Apply scissoring bounds to ensure no drawing outside the panel
        gfx.m_280588_(x, y, x + width, y + height);

        // Base panel
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);

        // Top highlight
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);

        // Subtle inner shadow for depth
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        // Title
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.transaction.title").getString(),
                x + PADDING, y + PADDING, TEXT_PRIMARY, false);

        MarketEntryView selected = selectedSupplier.get();
        if (selected == null || selected.isEmpty()) {
            gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.transaction.select_item").getString(), x + width / 2,
                    y + height / 2, TEXT_SECONDARY);
            // The panel-wide clip has to be removed before this early return, or it would stay
            // active for whatever is drawn after the panel.
            gfx.m_280618_();
            return;
        }

        // Content starts 14 pixels below the title line.
        int currentY = y + PADDING + 14;

        // Item title
        Component itemName = selected.getTitle();
        gfx.m_280614_(font, itemName, x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 14;

        // Price info
        if (selected.hasPrice()) {
            String priceText = "Price: " + selected.getPrice() + " credits";
            gfx.m_280056_(font, priceText, x + PADDING, currentY, TEXT_SECONDARY, false);
        } else {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.transaction.price_na").getString(),
                    x + PADDING, currentY, TEXT_DISABLED, false);
        }
        currentY += 16;

        // Quantity label
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.transaction.quantity").getString(), x + PADDING, currentY, TEXT_PRIMARY, false);
        currentY += 12;

        // Render quantity controls in rows for compact layout
        renderQuantityControls(gfx, mouseX, mouseY, currentY, selected);
        // The three rows use 16 + 2 + 12 + 2 + 16 = 48 pixels. 50 leaves a small gap, and
        // mouseClicked and mouseScrolled advance by the same 50.
        currentY += 50; // space for quantity rows

        // Price breakdown for multiple sellers (BUY mode only) - scrollable
        if (mode == Mode.BUY && selected.hasPrice()) {
            currentY = renderPriceBreakdown(gfx, currentY, selected);
        }

        // Credits balance
        long credits = creditsSupplier.get();
        String creditsText = "Credits: " + credits + "\ud83d\udcb0";
        gfx.m_280056_(font, creditsText, x + PADDING, currentY, TEXT_SECONDARY, false);
        currentY += 16;

        // Show stale data warning if needed
        if (MarketDataFreshnessTracker.isStale()) {
            gfx.m_280056_(font, "\u26a0 Prices may have changed", x + PADDING, currentY, 0xFFFFAA00, false); // Orange warning
            currentY += 12;
        }

        // Primary action button
        renderPrimaryButton(gfx, mouseX, mouseY, currentY);
        currentY += 30;

        // Total price
        if (selected.hasPrice()) {
            long totalPrice = calculateAccurateTotalPrice(selected);
            String totalText = "Total: " + totalPrice + " credits";
            gfx.m_280056_(font, totalText, x + PADDING, currentY, PRIMARY_BUTTON, false);
        }

        // Remove scissor after drawing everything
        gfx.m_280618_();
    }

    private void renderQuantityControls(GuiGraphics gfx, int mouseX, int mouseY, int startY, MarketEntryView selected) {
        int buttonW = width - PADDING * 2;
        int buttonH = 16;
        int spacing = 2;
        int currentY = startY;

        // Adjust quantity if it exceeds available amount
        int maxQty = getMaxQuantity(selected);
        // Rendering lowers the stored quantity to the current maximum, so a shrinking listing
        // reduces quantity on the next frame. setQuantity only enforces the floor of 1.
        if (quantity > maxQty) {
            quantity = maxQty;
        }

        // Row 1: [+] at full width
        renderButton(gfx, "+", x + PADDING, currentY, buttonW, buttonH, mouseX, mouseY, quantity < maxQty);
        currentY += buttonH + spacing;

        // Row 2: Quantity display / max
        String qtyText = quantity + " / " + maxQty;
        gfx.m_280137_(font, qtyText, x + width / 2, currentY + 2, TEXT_PRIMARY);
        currentY += 12 + spacing;

        // Row 3: [-] at full width (bottom)
        renderButton(gfx, "-", x + PADDING, currentY, buttonW, buttonH, mouseX, mouseY, quantity > 1);
    }

    private void renderButton(GuiGraphics gfx, String label, int bx, int by, int bw, int bh, int mouseX, int mouseY, boolean enabled) {
        // Half-open bounds, the same test as isButtonClicked, so hover and click agree on edge
        // pixels.
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
        int bgColor = enabled ? (isHovered ? BUTTON_HOVER : BUTTON_BG) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;

        gfx.m_280509_(bx, by, bx + bw, by + bh, bgColor);
        int textWidth = this.font.m_92895_(label);
        gfx.m_280056_(font, label, bx + (bw - textWidth) / 2, by + 4, textColor, false);
    }

    private void renderPrimaryButton(GuiGraphics gfx, int mouseX, int mouseY, int startY) {
        int buttonW = width - PADDING * 2;
        int buttonH = 26;
        int bx = x + PADDING;
        int by = startY;

        MarketEntryView selected = selectedSupplier.get();
        boolean enabled = selected != null && !selected.isEmpty();
        boolean isHovered = enabled && mouseX >= bx && mouseX < bx + buttonW && mouseY >= by && mouseY < by + buttonH;

        int bgColor = enabled ? (isHovered ? PRIMARY_HOVER : PRIMARY_BUTTON) : BUTTON_DISABLED;
        int textColor = enabled ? TEXT_PRIMARY : TEXT_DISABLED;

        gfx.m_280509_(bx, by, bx + buttonW, by + buttonH, bgColor);

        String label = getPrimaryButtonLabel();
        gfx.m_280137_(font, label, bx + buttonW / 2, by + 7, textColor);
    }

    private String getPrimaryButtonLabel() {
        return switch (mode) {
            case BUY -> "Buy";
            case SELL -> "List Item";
            case UNLIST -> "Unlist";
            case VIEW -> "View";
        };
    }

    /**
     * Renders a price breakdown when buying from multiple sellers.
     * Returns the y position below the breakdown.
     */
    private int renderPriceBreakdown(GuiGraphics gfx, int startY, MarketEntryView selected) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        if (sellers == null || sellers.isEmpty()) {
            return startY;
        }

        // Build price breakdown entries
        List<PriceBreakdownEntry> breakdown = new ArrayList<>();
        int remaining = quantity;

        // Sellers are filled greedily in list order, so the list's order decides which prices are
        // used. For example, quantity 5 with rows of 3 @ 10 and 4 @ 12 gives 3 @ 10 and 2 @ 12.
        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            breakdown.add(new PriceBreakdownEntry(
                    seller.getSellerName(),
                    qtyFromThisSeller,
                    seller.getUnitPrice()
            ));

            remaining -= qtyFromThisSeller;
        }

        // Only show if multiple sellers
        if (breakdown.size() <= 1) {
            // A purchase drawn from a single seller shows no breakdown and takes no vertical
            // space. mouseClicked skips the height under the same rule.
            return startY; // No need for breakdown UI
        }

        // Render breakdown header
        gfx.m_280056_(font, "Price breakdown:", x + PADDING, startY, 0xFFAAAAFF, false);
        startY += 12;

        // Calculate available height for breakdown list
        int containerY = startY;
        int containerHeight = Math.min(breakdown.size() * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
        int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;
        // The entry count depends on quantity, so a stored offset can exceed the new maximum and
        // is clamped every frame. For example, 8 entries give a 60-pixel container, 6 visible
        // lines and a maximum offset of 2.
        int maxScrollOffset = Math.max(0, breakdown.size() - maxVisibleLines);

        // Clamp scroll offset
        priceBreakdownScrollOffset = Math.max(0, Math.min(maxScrollOffset, priceBreakdownScrollOffset));

        // This narrower clip sits inside the panel's clip and is removed after the list, before
        // the scroll indicator is drawn.
        gfx.m_280588_(x + PADDING, containerY, x + width - PADDING, containerY + containerHeight);

        // Render visible breakdown lines
        int lineColor = 0xFFCCCCCC;
        for (int i = 0; i < breakdown.size(); i++) {
            // Skip lines above visible area
            if (i < priceBreakdownScrollOffset) continue;

            // Stop rendering lines below visible area
            if (i >= priceBreakdownScrollOffset + maxVisibleLines) break;

            PriceBreakdownEntry entry = breakdown.get(i);
            int lineY = containerY + (i - priceBreakdownScrollOffset) * BREAKDOWN_LINE_HEIGHT;

            String line = String.format("\u2022 %d @ %d cr (%s)",
                    entry.qty,
                    entry.pricePerUnit,
                    truncateName(entry.sellerName)
            );

            gfx.m_280056_(font, line, x + PADDING + 4, lineY, lineColor, false);
        }

        gfx.m_280618_();

        // Render scroll indicator if needed
        if (breakdown.size() > maxVisibleLines) {
            renderScrollIndicator(gfx, x + width - PADDING - 4, containerY, containerHeight,
                    breakdown.size(), maxVisibleLines);
        }

        return containerY + containerHeight + 4;
    }

    /**
     * Truncates seller name to fit in available width.
     */
    private String truncateName(String name) {
        // 60 pixels are kept for the quantity and price part of the line.
        int maxWidth = width - PADDING * 2 - 60; // Reserve space for price info
        if (font.m_92895_(name) <= maxWidth) {
            return name;
        }

        String truncated = name;
        // Drops one character at a time until the name plus "..." fits, stopping at an empty name,
        // so the result can be just "...".
        while (font.m_92895_(truncated + "...") > maxWidth && truncated.length() > 0) {
            truncated = truncated.substring(0, truncated.length() - 1);
        }
        return truncated + "...";
    }

    /**
     * Helper class for price breakdown entries.
     */
    private static class PriceBreakdownEntry {
        final String sellerName;
        final int qty;
        final long pricePerUnit;

        PriceBreakdownEntry(String sellerName, int qty, long pricePerUnit) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.pricePerUnit = pricePerUnit;
        }
    }

    /**
     * Renders a simple scroll indicator for the price breakdown.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int x, int y, int containerHeight, int totalItems, int visibleItems) {
        int trackWidth = 2;
        int trackHeight = containerHeight;

        // Track background
        gfx.m_280509_(x, y, x + trackWidth, y + trackHeight, 0x40FFFFFF);

        // Scroll thumb
        float scrollRatio = (float) priceBreakdownScrollOffset / Math.max(1, totalItems - visibleItems);
        // The divisor above is at least 1, so a list that fits gets ratio 0. For example, 10
        // entries, 6 visible and a 60-pixel track give a 36-pixel thumb; at offset 2 of a maximum
        // 4 the ratio is 0.5 and the thumb starts 12 pixels down. The thumb is never shorter than
        // 4 pixels.
        int thumbHeight = Math.max(4, (visibleItems * trackHeight) / totalItems);
        int thumbY = y + (int) (scrollRatio * (trackHeight - thumbHeight));

        gfx.m_280509_(x, thumbY, x + trackWidth, thumbY + thumbHeight, 0x80FFFFFF);
    }


    /**
     * Returns true if the click was handled by the transaction panel.
     * If not handled, the event should propagate to other widgets.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.debug("[TransactionPanel] Click ({}, {}) button {}, widget bounds ({}, {}) to ({}, {})", mouseX, mouseY, button, this. x, this.y, this.x + this.width, this.y + this.height);

        // Only the left button (0) is handled; other buttons are left to propagate.
        if (button != 0) {
            return false; // Not handled - only left click
        }

        MarketEntryView selected = selectedSupplier.get();
        if (selected == null || selected.isEmpty()) {
            LOGGER.debug("[TransactionPanel] No selected item, ignoring click");
            return false; // Not handled - no item selected
        }

        int maxQty = getMaxQuantity(selected);

        // Calculate the same y positions as in render()
        int currentY = y + PADDING + 14; // title
        currentY += 14; // item name
        currentY += 16; // price display
        currentY += 12; // "Quantity" label

        // Row 1: [+] button
        int qtyControlsStartY = currentY;
        int buttonW = width - PADDING * 2;
        int buttonH = 16;
        int spacing = 2;

        // Check each button individually with correct Y positions

        // [+] button at top
        int plusX = x + PADDING;
        int plusY = qtyControlsStartY;
        if (isButtonClicked(mouseX, mouseY, plusX, plusY, buttonW, buttonH)) {
            if (quantity < maxQty) {
                quantity = Math.min(maxQty, quantity + 1);
                LOGGER.debug("[TransactionPanel] + clicked - qty now {}", quantity);
                return true;
            }
            // A click on a disabled button still counts as handled, so it doesn't reach widgets
            // underneath.
            return true; // Handled, even if disabled
        }

        // [-] button at bottom (qtyControlsStartY + buttonH + spacing + displayText + spacing)
        int minusY = qtyControlsStartY + buttonH + spacing + 12 + spacing;
        int minusX = x + PADDING;
        if (isButtonClicked(mouseX, mouseY, minusX, minusY, buttonW, buttonH)) {
            if (quantity > 1) {
                quantity = Math.max(1, quantity - 1);
                LOGGER.debug("[TransactionPanel] - clicked - qty now {}", quantity);
                return true;
            }
            return true; // Handled, even if disabled
        }

        currentY += 50; // quantity rows

        // Price breakdown (BUY mode with multiple sellers)
        if (mode == Mode.BUY && selected.hasPrice()) {
            List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
            if (sellers != null && sellers.size() > 1) {
                // Count the sellers the breakdown draws from
                int remaining = quantity;
                int breakdownSellers = 0;
                for (AggregatedListing.ListingRow seller : sellers) {
                    if (remaining <= 0) break;
                    int qtyFromThisSeller = Math.min(remaining, seller.getQty());
                    if (qtyFromThisSeller > 0) breakdownSellers++;
                    remaining -= qtyFromThisSeller;
                }
                // Adds 12 for the header, the list height capped at MAX_BREAKDOWN_HEIGHT and a
                // 4-pixel gap. This is the same amount renderPriceBreakdown adds to startY.
                if (breakdownSellers > 1) {
                    currentY += 12; // breakdown label
                    currentY += Math.min(breakdownSellers * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);
                    currentY += 4;
                }
            }
        }

        currentY += 16; // credits display

        // Stale data warning (if present)
        if (MarketDataFreshnessTracker.isStale()) {
            currentY += 12; // warning message
        }

        // Primary button
        int primaryY = currentY;
        int primaryX = x + PADDING;
        int primaryW = width - PADDING * 2;
        int primaryH = 26;
        if (isButtonClicked(mouseX, mouseY, primaryX, primaryY, primaryW, primaryH)) {
            LOGGER.debug("[TransactionPanel] Buy clicked qty={} price={}", quantity, selected.hasPrice() ? selected.getPrice() : 0);
            // The callback runs in every mode; the mode only changes the button label.
            onPrimaryAction.run();
            return true;
        }

        return false; // Not in any button area, click was outside panel-specific controls
    }

    /**
     * Helper method to check if a (x, y, width, height) area was clicked.
     */
    private boolean isButtonClicked(double mouseX, double mouseY, int bx, int by, int bw, int bh) {
        return mouseX >= bx && mouseX < bx + bw && mouseY >= by && mouseY < by + bh;
    }

    /**
     * Returns the maximum quantity available for the selected item.
     * Used to determine the cap for the [+] button and stack size display.
     */
    private int getMaxQuantity(MarketEntryView selected) {
        if (selected == null || selected.isEmpty()) {
            return 1;
        }
        // Use available quantity from listing; otherwise default to 64
        int available = selected.getAvailableQty();
        // A non-positive available count falls back to a cap of 64. A null or empty selection caps
        // at 1.
        return available > 0 ? available : 64;
    }

    public int getQuantity() {
        return quantity;
    }

    public void setQuantity(int q) {
        // Only the lower bound is applied here; the upper bound comes from getMaxQuantity on the
        // next render.
        quantity = Math.max(1, q);
    }

    public void reset() {
        quantity = 1;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setCreditsSupplier(Supplier<Long> creditsSupplier) {
        this.creditsSupplier = creditsSupplier;
    }

    public void setSellerListingsSupplier(Supplier<List<AggregatedListing.ListingRow>> sellerListingsSupplier) {
        this.sellerListingsSupplier = sellerListingsSupplier;
    }

    /**
     * Calculates the accurate total price considering quantity breakdown across sellers.
     */
    private long calculateAccurateTotalPrice(MarketEntryView selected) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        // With no seller rows, the total is the single listed price times quantity.
        if (sellers == null || sellers.isEmpty()) {
            // Fallback to simple calculation
            return selected.getPrice() * quantity;
        }

        // Calculate the actual total with quantity breakdown
        long totalCost = 0;
        int remaining = quantity;

        // This uses the same greedy fill as the breakdown, so 3 @ 10 plus 2 @ 12 totals 30 + 24 =
        // 54. Units beyond the sellers' combined quantity add nothing to the total.
        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            totalCost += qtyFromThisSeller * seller.getUnitPrice();
            remaining -= qtyFromThisSeller;
        }

        return totalCost;
    }

    /**
     * Handles mouse scrolling for the price breakdown section.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        List<AggregatedListing.ListingRow> sellers = sellerListingsSupplier.get();
        if (sellers == null || sellers.size() <= 1) {
            return false; // No scrolling needed for single/no sellers
        }

        // Check if mouse is over the breakdown area (below quantity rows and breakdown label)
        int breakdownStartY = y + PADDING + 14 + 14 + 16 + 12 + 50 + 12;
        int containerHeight = Math.min(sellers.size() * BREAKDOWN_LINE_HEIGHT, MAX_BREAKDOWN_HEIGHT);

        if (mouseX >= x + PADDING && mouseX < x + width - PADDING &&
            mouseY >= breakdownStartY && mouseY < breakdownStartY + containerHeight) {

            int maxVisibleLines = containerHeight / BREAKDOWN_LINE_HEIGHT;
            int maxScrollOffset = Math.max(0, sellers.size() - maxVisibleLines);

            // The cast truncates delta toward zero, so a wheel step smaller than 1 leaves the
            // offset unchanged. The result is kept within 0..maxScrollOffset.
            if (maxScrollOffset > 0) {
                // Apply scroll (negative delta scrolls down, positive scrolls up)
                priceBreakdownScrollOffset = Math.max(0, Math.min(maxScrollOffset,
                        priceBreakdownScrollOffset - (int) delta));
                return true; // Scroll handled
            }
        }

        return false; // Scroll not handled
    }
}
