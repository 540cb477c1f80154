package com.example.examplemod.marketplace.gui.widget;

import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Vertical scroll bar for the market grid. It keeps no row state of its own: the grid's suppliers
 * give the row counts and the current row, and the setter (which clamps) moves it.
 */
public class MarketScrollBarWidget {

    /**
     * Fixed width, read by MarketLayout to place the column after the grid.
     */
    public static final int WIDTH = 6;
    private static final int MIN_THUMB_HEIGHT = 10;

    private static final int TRACK = 0xFF2A2F38;
    private static final int THUMB = 0xFF6A7282;
    private static final int THUMB_ACTIVE = 0xFF8A94A6;
    private static final int IDLE = 0xFF404552;

    private final int x;
    private final int y;
    private final int height;
    private final IntSupplier totalRows;
    private final IntSupplier visibleRows;
    private final IntSupplier scrollRow;
    private final IntConsumer setScrollRow;

    private boolean dragging = false;
    /**
     * Distance from the thumb's top to the point where the drag grabbed it.
     */
    private int dragGrabOffset = 0;

    public MarketScrollBarWidget(int x, int y, int height, IntSupplier totalRows, IntSupplier visibleRows,
                                 IntSupplier scrollRow, IntConsumer setScrollRow) {
        this.x = x;
        this.y = y;
        this.height = height;
        this.totalRows = totalRows;
        this.visibleRows = visibleRows;
        this.scrollRow = scrollRow;
        this.setScrollRow = setScrollRow;
    }

    private int maxScroll() {
        return Math.max(0, totalRows.getAsInt() - visibleRows.getAsInt());
    }

    /**
     * Thumb height is the visible share of the track, at least MIN_THUMB_HEIGHT. Example: 5 of 20
     * rows on a 200 px track give 50 px.
     */
    private int thumbHeight() {
        int total = totalRows.getAsInt();
        if (total <= visibleRows.getAsInt() || total <= 0) {
            return height;
        }
        return Math.max(MIN_THUMB_HEIGHT, height * visibleRows.getAsInt() / total);
    }

    private int thumbY() {
        int max = maxScroll();
        if (max == 0) {
            return y;
        }
        return y + (height - thumbHeight()) * scrollRow.getAsInt() / max;
    }

    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        gfx.m_280509_(x, y, x + WIDTH, y + height, TRACK);
        if (maxScroll() == 0) {
            // Everything fits: an idle, full-length thumb
            gfx.m_280509_(x + 1, y + 1, x + WIDTH - 1, y + height - 1, IDLE);
            return;
        }
        int ty = thumbY();
        int th = thumbHeight();
        boolean hovered = isOver(mouseX, mouseY) && mouseY >= ty && mouseY < ty + th;
        gfx.m_280509_(x + 1, ty, x + WIDTH - 1, ty + th, dragging || hovered ? THUMB_ACTIVE : THUMB);
    }

    private boolean isOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + height;
    }

    /**
     * A click on the thumb starts a drag; a click on the track pages one screen toward it.
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isOver(mouseX, mouseY)) {
            return false;
        }
        if (maxScroll() == 0) {
            return true;
        }
        int ty = thumbY();
        int th = thumbHeight();
        if (mouseY < ty) {
            setScrollRow.accept(scrollRow.getAsInt() - visibleRows.getAsInt());
        } else if (mouseY >= ty + th) {
            setScrollRow.accept(scrollRow.getAsInt() + visibleRows.getAsInt());
        } else {
            dragging = true;
            dragGrabOffset = (int) mouseY - ty;
        }
        return true;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (!dragging) {
            return false;
        }
        int travel = height - thumbHeight();
        if (travel > 0) {
            // Map the thumb's top to a row, rounding to the nearest one
            int top = (int) mouseY - dragGrabOffset - y;
            int max = maxScroll();
            setScrollRow.accept((top * max + travel / 2) / travel);
        }
        return true;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (!dragging) {
            return false;
        }
        dragging = false;
        return true;
    }
}
