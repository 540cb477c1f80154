/*
 * Shows one seller per row under a header that counts them, clipped to the widget's rectangle.
 * setListings copies the given rows and resets the scroll and selection, so later changes to the
 * caller's list don't reach the widget. render, mouseClicked and mouseScrolled all use the same
 * row geometry: rows start HEADER_H below the top and are ROW_H tall. The selection and scroll
 * offset are absolute row indices, so a selected row stays highlighted when it scrolls out of view
 * and back.
 */
package com.example.examplemod.marketplace.gui.widget;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * The sellers of the selected item, one row each (name, quantity, unit price), in the order given
 * (the tab passes them cheapest first). A click selects a row and reports it.
 */
public class SellerListingsWidget {

    private static final int PADDING = 6;
    private static final int HEADER_H = 18;
    private static final int ROW_H = 14;

    private static final int PANEL_SURFACE = 0xFF3A3F47;
    private static final int TOP_HIGHLIGHT = 0x30FFFFFF;
    private static final int INNER_SHADOW_TOP = 0x40000000;
    private static final int ROW_HOVER = 0x20FFFFFF;
    private static final int ROW_SELECTED = 0x603C82FF;
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;
    private static final int TEXT_SECONDARY = 0xFFAAAAAA;
    private static final int PRICE_COLOR = 0xFFFFD700;

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private final Font font;
    private final Consumer<AggregatedListing.ListingRow> onRowSelected;

    private List<AggregatedListing.ListingRow> rows = new ArrayList<>();
    /**
     * -1 means no row is selected; setListings sets it to -1 only for an empty list.
     */
    private int selectedIndex = -1;
    private int scrollOffset = 0;

    public SellerListingsWidget(int x, int y, int width, int height, Font font,
                                Consumer<AggregatedListing.ListingRow> onRowSelected) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onRowSelected = onRowSelected;
    }

    /**
     * Replaces the rows, scrolls to the top and preselects the first row, which the tab also picks
     * as the cheapest.
     */
    public void setListings(List<AggregatedListing.ListingRow> listings) {
        this.rows = new ArrayList<>(listings);
        this.scrollOffset = 0;
        this.selectedIndex = rows.isEmpty() ? -1 : 0;
    }

    /**
     * Only whole rows count, with PADDING kept below them. Example: a height of 100 gives (100 -
     * 18 - 6) / 14 = 5 rows.
     */
    private int visibleRows() {
        return Math.max(0, (height - HEADER_H - PADDING) / ROW_H);
    }

    private int rowsTop() {
        return y + HEADER_H;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280588_(x, y, x + width, y + height);
        gfx.m_280509_(x, y, x + width, y + height, PANEL_SURFACE);
        gfx.m_280509_(x, y, x + width, y + 1, TOP_HIGHLIGHT);
        gfx.m_280509_(x, y + 1, x + width, y + 2, INNER_SHADOW_TOP);

        gfx.m_280056_(font, "Sellers (" + rows.size() + ")", x + PADDING, y + PADDING, TEXT_PRIMARY, false);

        if (rows.isEmpty()) {
            String empty = "No sellers";
            gfx.m_280056_(font, empty, x + (width - font.m_92895_(empty)) / 2, y + height / 2, TEXT_SECONDARY, false);
            // The clip opened at the top of render has to be closed on this early return too, or
            // later drawing would stay clipped.
            gfx.m_280618_();
            return;
        }

        int end = Math.min(rows.size(), scrollOffset + visibleRows());
        for (int i = scrollOffset; i < end; i++) {
            AggregatedListing.ListingRow row = rows.get(i);
            int rowY = rowsTop() + (i - scrollOffset) * ROW_H;
            boolean hovered = mouseX >= x && mouseX < x + width && mouseY >= rowY && mouseY < rowY + ROW_H;
            if (i == selectedIndex) {
                gfx.m_280509_(x + 2, rowY, x + width - 2, rowY + ROW_H, ROW_SELECTED);
            } else if (hovered) {
                gfx.m_280509_(x + 2, rowY, x + width - 2, rowY + ROW_H, ROW_HOVER);
            }

            // Price on the right, then quantity, and the name in what is left
            String price = row.getUnitPrice() + " cr";
            String qty = "x" + row.getQty();
            int priceX = x + width - PADDING - font.m_92895_(price);
            int qtyX = priceX - 6 - font.m_92895_(qty);
            // The name is trimmed to the space left of the quantity, minus a 4 px gap; the max
            // keeps that width from going negative on narrow widgets.
            String name = font.m_92834_(row.getSellerName(), Math.max(0, qtyX - 4 - (x + PADDING)));
            // This centres 8 px text in a 14 px row, 3 px below the row's top.
            int textY = rowY + (ROW_H - 8) / 2;
            gfx.m_280056_(font, name, x + PADDING, textY, TEXT_PRIMARY, false);
            gfx.m_280056_(font, qty, qtyX, textY, TEXT_SECONDARY, false);
            gfx.m_280056_(font, price, priceX, textY, PRICE_COLOR, false);
        }
        gfx.m_280618_();
    }

    /**
     * True only for a click on a row inside the widget, so the tab's other widgets still get the
     * rest.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || mouseX < x || mouseX >= x + width || mouseY < rowsTop() || mouseY >= y + height) {
            return false;
        }
        // The division truncates, which is the same as rounding down here because clicks above
        // rowsTop were rejected. Example: 30 px below rowsTop with scrollOffset 2 gives index 2 +
        // 2 = 4.
        int index = scrollOffset + (int) ((mouseY - rowsTop()) / ROW_H);
        // The last check rejects the strip below the last whole visible row, so a partly drawn row
        // can't be picked.
        if (index < 0 || index >= rows.size() || index >= scrollOffset + visibleRows()) {
            return false;
        }
        selectedIndex = index;
        onRowSelected.accept(rows.get(index));
        return true;
    }

    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        int maxScroll = Math.max(0, rows.size() - visibleRows());
        // Returning false when everything fits lets the wheel event go on to other handlers.
        if (maxScroll == 0) {
            return false;
        }
        // Moves one row per wheel notch whatever the delta's size, clamped between 0 and
        // maxScroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) Math.signum(delta)));
        return true;
    }
}
