package com.example.examplemod.marketplace.gui;

import com.example.examplemod.marketplace.gui.widget.MarketScrollBarWidget;

/**
 * Geometry of the market screen for one GUI-scaled window size. The screen reads the panel, header,
 * tab bar and content rectangle; BrowseMarketTab reads the three columns.
 *
 * Worked example with 640 x 360: the panel is 616 x 336 at (12, 12), the header 18 tall and the
 * tab bar 16, so the content starts at y 46 and is 298 tall, from x 16 and 608 wide. The rail is
 * 34 wide at x 18, the grid starts at x 56 and is 276 wide (11 columns of 22 on a 24 stride), the
 * scroll bar sits at x 334, the center column at x 346 (120 wide) and the right column at x 472
 * (150 wide), ending 2 px inside the content.
 */
public class MarketLayout {

    public int panelX;
    public int panelY;
    public int panelW;
    public int panelH;
    public int headerH;
    public int tabBarY;
    public int tabBarH;

    // Content rectangle shared by the five tabs
    public int contentX;
    public int contentY;
    public int contentW;
    public int contentH;

    // Browse columns
    public int categoryRailX;
    public int categoryRailW;
    public int leftColX;
    public int leftColW;
    public int gridSlotSize;
    public int gridColumns;
    public boolean centerColVisible;
    public int centerColX;
    public int centerColW;
    public int rightColX;
    public int rightColW;
    public int gutter;

    public static MarketLayout compute(int screenW, int screenH) {
        MarketLayout l = new MarketLayout();

        // Main panel: a 12 px margin on roomy windows, 4 px on small ones
        int margin = (screenW >= 480 && screenH >= 300) ? 12 : 4;
        l.panelW = Math.min(640, screenW - margin * 2);
        l.panelH = Math.min(400, screenH - margin * 2);
        l.panelX = (screenW - l.panelW) / 2;
        l.panelY = (screenH - l.panelH) / 2;

        // Header (title + credits), then the tab bar flush on top of the content
        l.headerH = 18;
        l.tabBarY = l.panelY + l.headerH;
        l.tabBarH = 16;

        l.contentX = l.panelX + 4;
        l.contentY = l.tabBarY + l.tabBarH;
        l.contentW = l.panelW - 8;
        l.contentH = l.panelY + l.panelH - 4 - l.contentY;

        // Column 1: category rail and grid
        l.gutter = 6;
        l.categoryRailX = l.contentX + 2;
        l.categoryRailW = 34;
        l.leftColX = l.categoryRailX + l.categoryRailW + 4;
        l.gridSlotSize = 22;

        // Columns 2 and 3 shrink on narrow windows
        l.rightColW = Math.max(110, Math.min(150, l.contentW * 25 / 100));
        l.centerColW = Math.max(100, Math.min(120, l.contentW * 20 / 100));

        // Space right of the grid: 2 px gap, the scroll bar, then the gutter
        int afterGrid = 2 + MarketScrollBarWidget.WIDTH + l.gutter;
        int right = l.contentX + l.contentW - 2;
        int leftW = right - l.leftColX - afterGrid - l.centerColW - l.gutter - l.rightColW;

        // Column 2 is shown only when the grid keeps at least three columns beside it
        l.centerColVisible = leftW >= 8 + 3 * (l.gridSlotSize + 2);
        if (!l.centerColVisible) {
            // The transaction panel then starts at centerColX and spans centerColW + gutter +
            // rightColW, so the center column's width goes back to the grid.
            leftW += l.centerColW;
            l.centerColW = 0;
        }
        l.leftColW = leftW;
        l.gridColumns = Math.max(1, (l.leftColW - 8) / (l.gridSlotSize + 2));

        l.centerColX = l.leftColX + l.leftColW + afterGrid;
        l.rightColX = l.centerColX + l.centerColW + l.gutter;
        return l;
    }
}
