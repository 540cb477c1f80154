/*
 * Draws and drives a marketplace tab that lists open trade listings and lets the player create,
 * join, cancel or inspect them. Listing data arrives through the static updateListings, which
 * replaces a shared list and bumps a version counter. Each frame, renderContent calls
 * refreshListingsIfNeeded, which adopts the newest list when that counter differs from a
 * per-instance copy. Rendering and click handling each compute the same pixel layout on their own,
 * so a geometry change in a render method must be repeated in the matching click handler. While
 * set, the create dialog and the details dialog take over both drawing and input, and server-side
 * actions leave as packets sent through NetworkHandler.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.TradeSessionClientCache;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.trade.gui.TradeSessionScreen;
import com.example.examplemod.trade.network.CancelTradeListingC2S;
import com.example.examplemod.trade.network.CreateTradeListingC2S;
import com.example.examplemod.trade.network.JoinTradeListingC2S;
import com.example.examplemod.trade.network.KickBuyerFromTradeC2S;
import com.example.examplemod.trade.network.RequestTradeListingsC2S;
import com.example.examplemod.trade.network.SyncTradeSessionS2C;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Trade tab for the marketplace GUI.
 * <p>
 * Displays open trade listings with:
 * <ul>
 *   <li>"Create Listing" button to open creation dialog</li>
 *   <li>Scrollable list of listings with name, lister, time remaining</li>
 *   <li>Join Listing button on each entry</li>
 *   <li>Cancel Listing button for own listings</li>
 * </ul>
 */
public class TradeTab extends MarketScreenTab {

    /**
     * Used for debug lines when the player joins, cancels or creates a listing, and for a warning
     * when Open Session is pressed with no session cached.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Debug flag for UI logging (currently off). */
    private static final boolean DEBUG_UI = false;

    /** Row height for listing entries. */
    private static final int LISTING_HEIGHT = 36;

    /** Padding around elements. */
    private static final int LISTING_PADDING = 4;

    /** The player viewing this tab. */
    private final Player player;

    /** Cached list of listings (client-side). */
    private List<TradeListingEntry> listings = new ArrayList<>();

    /** Currently selected listing for details view. */
    private TradeListingEntry selectedListing = null;

    /** Whether showing the create listing dialog. */
    private boolean showCreateDialog = false;

    /** Create dialog input fields. */
    private String listingName = "";
    /**
     * Typing caps this at 128 characters and the name at 32 (see charTyped). Both are cleared each
     * time the Create button opens the dialog.
     */
    private String listingDescription = "";
    /**
     * Reset to f_41583_ whenever the create dialog opens. The icon picker replaces it with
     * m_255036_(1) of the chosen stack, and it is sent as is in CreateTradeListingC2S.
     */
    private ItemStack selectedIcon = ItemStack.f_41583_;
    /**
     * Only the strings "name" and "desc" are ever compared. TAB turns "name" into "desc" and any
     * other value into "name", and typing or backspace edits only the field whose key matches.
     */
    private String focusedField = "name";

    /** Whether showing the icon picker popup. */
    private boolean showIconPicker = false;

    /** Scroll offset for icon picker. */
    private int iconPickerScrollOffset = 0;

    /** Whether showing the details popup for selected listing. */
    private boolean showDetailsDialog = false;

    /** Tooltip state for badge hover. */
    private String pendingTooltip = null;
    /**
     * The badge renderers write the tooltip text and mouse position while rows are drawn.
     * renderContent clears the text before the rows and draws it after all of them, so it sits
     * above every later row.
     */
    private int pendingTooltipX = 0;
    private int pendingTooltipY = 0;

    /** Static cache for listings (persists across GUI open/close). */
    private static List<TradeListingEntry> cachedListings = new ArrayList<>();
    /**
     * Shared by all tab instances and raised once per updateListings call. An instance whose
     * localCacheVersion differs takes the new list on its next frame.
     */
    private static int cacheVersion = 0;
    /**
     * Starts at -1, while cacheVersion starts at 0 and only grows, so the first frame of a new tab
     * runs the refresh and re-resolves any selection.
     */
    private int localCacheVersion = -1;

    /**
     * Creates the trade tab.
     */
    public TradeTab(int x, int y, int width, int height, Player player, Font font) {
        // x, y, width, height, font and the scrollOffset used below come from MarketScreenTab.
        super(x, y, width, height, font);
        this.player = player;
        // Shares the static list reference without copying. updateListings installs a new list
        // instead of mutating this one, so the list this tab holds stays unchanged until
        // refreshListingsIfNeeded swaps it.
        this.listings = cachedListings;
    }

    /**
     * Nothing waits for a reply. The tab keeps showing the cached list until a later
     * updateListings raises the version.
     */
    @Override
    public void onTabActivated() {
        // Request fresh listings from server
        NetworkHandler.sendToServer(new RequestTradeListingsC2S());
    }

    /**
     * Updates the displayed listings from server data.
     * Static so packet handlers can update the cache.
     */
    public static void updateListings(List<TradeListingEntry> newListings) {
        // Copying into a fresh ArrayList detaches the cache from the caller's list, and it leaves
        // tabs still holding the old reference with a stable list until they refresh. A null
        // argument throws from the ArrayList constructor.
        cachedListings = new ArrayList<>(newListings);
        cacheVersion++;
    }

    /**
     * Check if cache has been updated and refresh local copy.
     */
    private void refreshListingsIfNeeded() {
        // Only the reference is swapped. selectedListing is re-pointed at the entry with the same
        // listingId in the new list, or cleared when the update no longer holds that listing.
        if (localCacheVersion != cacheVersion) {
            listings = cachedListings;
            localCacheVersion = cacheVersion;
            if (selectedListing != null) {
                UUID selectedId = selectedListing.listingId;
                // Matching by listingId rather than by reference lets the selection survive an
                // update that carries new entry objects for the same listing. Entries with a null
                // listingId would throw here.
                selectedListing = listings.stream().filter(e -> e.listingId.equals(selectedId)).findFirst().orElse(null);
            }
        }
    }

    /**
     * Order per frame: adopt any newer listings, hand the whole area to an open dialog, or else
     * draw the header, the visible rows, the pending tooltip and the scrollbar.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Refresh listings from cache if server updated them
        refreshListingsIfNeeded();

        // Render dialogs if open
        if (showCreateDialog) {
            renderCreateDialog(gfx, mouseX, mouseY);
            // With the early return, no rows, tooltip or scrollbar are drawn under the dialog.
            return; // Don't render other content behind dialog
        }

        // If a refresh has cleared the selection, showDetailsDialog can stay true while the list
        // is drawn. The next click still reaches handleDetailsDialogClick first, which resets the
        // flag.
        if (showDetailsDialog && selectedListing != null) {
            renderDetailsDialog(gfx, mouseX, mouseY);
            return;
        }

        // Title/Header
        int textX = x + 6;
        int headerY = y + 4;
        // The title sits 6 px in and 4 px down from the tab corner, in opaque white with the
        // shadow flag false.
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.title").getString(), textX, headerY, 0xFFFFFFFF, false);

        // Render "Create Listing" button in header area
        int createBtnW = 80;
        // The button is 80x16, inset 6 px from the right edge and 2 px from the top. For example,
        // with x 0 and width 300 it spans 214 to 293; mouseClicked repeats these numbers.
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;

        // Hover tests are half-open, so the right and bottom edge pixels count as outside, the
        // same as in the click test.
        boolean createHovered = mouseX >= createBtnX && mouseX < createBtnX + createBtnW
                && mouseY >= createBtnY && mouseY < createBtnY + createBtnH;

        int createBg = createHovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(createBtnX, createBtnY, createBtnX + createBtnW, createBtnY + createBtnH, createBg);
        drawButtonBorder(gfx, createBtnX, createBtnY, createBtnW, createBtnH);
        // The label is centred on createBtnX + 40, half the button width.
        gfx.m_280137_(font, "+ Create", createBtnX + createBtnW / 2, createBtnY + 4, 0xFFFFFFFF);

        // Content area
        int listY = y + 14 + 6;

        // With no listings, the frame ends here, so no tooltip is cleared or drawn and no
        // scrollbar appears. The two hint lines sit 20 and 35 px below the list top.
        if (listings.isEmpty()) {
            // Show empty state
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.no_listings").getString(), textX, listY + 20, 0xFFAAAAAA, false);
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.create_one").getString(), textX, listY + 35, 0xFFAAAAAA, false);
            return;
        }

        // Clear pending tooltip at start of render
        pendingTooltip = null;

        // Calculate visible listings
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);

        // Rows fit as (height - 20 - 10) / 40. With height 200 that gives 170 / 40 = 4 rows. The
        // loop walks those screen slots and reads entries from scrollOffset onward.
        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            int displayIndex = i + scrollOffset;
            // Stops when the offset points past the end, for example when an update shrank the
            // list while scrollOffset kept its old value.
            if (displayIndex >= listings.size()) break;

            TradeListingEntry listing = listings.get(displayIndex);
            // Rows are spaced 40 px apart and are 36 px tall, so there is a 4 px gap between them.
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);

            renderListingRow(gfx, listing, entryY, mouseX, mouseY);
        }

        // Render pending tooltip on top of everything
        if (pendingTooltip != null) {
            // Drawn after the loop, so a tooltip raised by an upper row is not covered by rows
            // drawn later.
            renderBadgeTooltip(gfx, pendingTooltipX, pendingTooltipY, pendingTooltip);
        }

        // Scroll indicator if needed
        if (listings.size() > maxVisible) {
            // The scrollbar appears only when there are more listings than visible rows, which
            // also keeps the divisor in renderScrollIndicator above zero.
            renderScrollIndicator(gfx, listings.size(), maxVisible, listY);
        }
    }

    /**
     * Render a tooltip that appears on hover over a badge.
     */
    private void renderBadgeTooltip(GuiGraphics gfx, int mouseX, int mouseY, String text) {
        // The box is the text width plus 8 by 12 px. It starts 8 px right of the cursor and its
        // top is 16 px above it (height 12 plus 4).
        int tooltipW = font.m_92895_(text) + 8;
        int tooltipH = 12;
        int tooltipX = mouseX + 8;
        int tooltipY = mouseY - tooltipH - 4;

        // Keep tooltip on screen
        if (tooltipX + tooltipW > x + width) {
            // When it would pass the tab's right edge, it is moved left so that its right side
            // ends 4 px inside the edge.
            tooltipX = x + width - tooltipW - 4;
        }
        if (tooltipY < y) {
            // When it would start above the tab, it flips below the cursor. For example, mouseY =
            // y + 10 gives y - 6, which is above y, so it moves to mouseY + 16.
            tooltipY = mouseY + 16;
        }

        // Background
        gfx.m_280509_(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xF0101010);
        // Border
        gfx.m_280509_(tooltipX - 2, tooltipY - 2, tooltipX + tooltipW + 2, tooltipY - 1, 0xFF505050);
        // These strips lie 1 px outside the background area on each side and form the grey frame.
        gfx.m_280509_(tooltipX - 2, tooltipY + tooltipH + 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 2, 0xFF505050);
        gfx.m_280509_(tooltipX - 2, tooltipY - 1, tooltipX - 1, tooltipY + tooltipH + 1, 0xFF505050);
        gfx.m_280509_(tooltipX + tooltipW + 1, tooltipY - 1, tooltipX + tooltipW + 2, tooltipY + tooltipH + 1, 0xFF505050);

        // The text is inset 2 px inside the box.
        gfx.m_280056_(font, text, tooltipX + 2, tooltipY + 2, 0xFFE0E0E0, false);
    }

    /**
     * Lays the row out from the left (icon, then three text lines) and from the right (action
     * button, then badges going leftward). mouseClicked repeats the button rectangles but not the
     * badges, so a click on a badge selects the row.
     */
    private void renderListingRow(GuiGraphics gfx, TradeListingEntry listing, int entryY, int mouseX, int mouseY) {
        int rowX = x + 4;
        int rowW = width - 8;
        int rowH = LISTING_HEIGHT;

        // Background - highlight selected listing
        boolean isHovered = mouseX >= rowX && mouseX < rowX + rowW && mouseY >= entryY && mouseY < entryY + rowH;
        // Selection is compared by listingId, matching how refreshListingsIfNeeded keeps it across
        // updates.
        boolean isSelected = selectedListing != null && selectedListing.listingId.equals(listing.listingId);
        // Selection wins over hover. All three colours are translucent, so the tab background
        // shows through.
        int bgColor = isSelected ? 0x603C82FF : (isHovered ? 0x40FFFFFF : 0x20FFFFFF);
        gfx.m_280509_(rowX, entryY, rowX + rowW, entryY + rowH, bgColor);

        // Selected border
        if (isSelected) {
            // Only the top and bottom 1 px lines are drawn in the accent colour; the sides have
            // none.
            gfx.m_280509_(rowX, entryY, rowX + rowW, entryY + 1, 0xFF3C82FF);
            gfx.m_280509_(rowX, entryY + rowH - 1, rowX + rowW, entryY + rowH, 0xFF3C82FF);
        }

        // Icon
        if (!listing.iconStack.m_41619_()) {
            // Centred vertically: (36 - 16) / 2 = 10 px from the top of the row. The icon is
            // skipped when m_41619_ is true.
            gfx.m_280480_(listing.iconStack, rowX + 4, entryY + (rowH - 16) / 2);
        }

        // Text
        int textX = rowX + 26;
        // The text column starts 26 px into the row to clear the icon. The name, the lister and
        // the time go at +4, +14 and +24.
        gfx.m_280056_(font, listing.name, textX, entryY + 4, 0xFFFFFFFF, false);
        // The lister name is passed as an argument to the translation key, so the language file
        // decides where it appears.
        gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.trade_tab.by", listing.listerName).getString(), textX, entryY + 14, 0xFFE6E6E6, false);

        // Time remaining
        String timeStr = formatTimeRemaining(listing.remainingTimeMs);
        // Less than 60000 ms left turns the time red; exactly one minute stays grey.
        int timeColor = listing.remainingTimeMs < 60000L ? 0xFFF44336 : 0xFFAAAAAA;
        gfx.m_280056_(font, timeStr, textX, entryY + 24, timeColor, false);

        // Badges in the middle-right area
        int badgeY = entryY + (rowH - 12) / 2;
        // All right-side pieces are placed relative to this edge.
        int rightEdge = rowX + rowW;

        // Join/Cancel button on right with action badges
        if (!listing.listerId.equals(player.m_20148_())) {
            // The join button is 50 px wide, 4 px in from the right edge, and 28 px tall (36 - 8),
            // with a 4 px margin above and below.
            int btnW = 50;
            int btnX = rightEdge - btnW - 4;
            int btnY = entryY + 4;
            int btnH = rowH - 8;

            // Badges to the LEFT of the button
            int lockBadgeW = 18;
            // Worked positions with right edge R: button at R - 54, lock badge at R - 78, slot
            // badge at R - 114.
            int lockBadgeX = btnX - lockBadgeW - 6;
            renderLockBadge(gfx, lockBadgeX, badgeY, mouseX, mouseY, listing);

            // Slot badge
            int slotBadgeW = 32;
            // The slot badge sits 4 px left of the lock badge.
            int slotBadgeX = lockBadgeX - slotBadgeW - 4;
            renderSlotBadge(gfx, slotBadgeX, badgeY, mouseX, mouseY, listing);

            // Banned takes precedence over locked, and locked over joinable. mouseClicked checks
            // in the same order and swallows clicks on the first two states.
            if (listing.isBanned) {
                // For example, 75000 ms shows as "1:15" and 42000 ms shows as "42s".
                String banText = formatBanTime(listing.banRemainingMs);
                int banBg = 0xFF5D4037;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, banBg);
                gfx.m_280137_(font, banText, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else if (listing.isLocked) {
                int lockedBg = 0xFF616161;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, lockedBg);
                gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.full").getString(), btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFBDBDBD);
            } else {
                // Only the joinable state reacts to hover.
                boolean joinHovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
                int joinBg = joinHovered ? 0xFF2E7D32 : 0xFF1B5E20;
                gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, joinBg);
                gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.join").getString(), btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
            }
        } else {
            // Cancel button for own listings
            int cancelBtnW = 60;
            // For the player's own listing, the cancel button is 60 px wide and there is no lock
            // badge.
            int cancelBtnX = rightEdge - cancelBtnW - 4;
            int cancelBtnY = entryY + 4;
            int cancelBtnH = rowH - 8;

            // Slot badge to the LEFT of cancel button
            int slotBadgeW = 32;
            // The slot badge sits 8 px left of the cancel button, at R - 64 - 32 - 8 = R - 104.
            int slotBadgeX = cancelBtnX - slotBadgeW - 8;
            renderSlotBadge(gfx, slotBadgeX, badgeY, mouseX, mouseY, listing);

            boolean cancelHovered = mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW
                    && mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH;

            int cancelBg = cancelHovered ? 0xFFC62828 : 0xFFB71C1C;
            gfx.m_280509_(cancelBtnX, cancelBtnY, cancelBtnX + cancelBtnW, cancelBtnY + cancelBtnH, cancelBg);
            gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.cancel").getString(), cancelBtnX + cancelBtnW / 2, cancelBtnY + (cancelBtnH - 8) / 2, 0xFFFFFFFF);
        }

    }

    /**
     * Render a slot capacity badge. Shows 0/1 or 1/1.
     */
    private void renderSlotBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        // The badge is 32x12, drawn with translucent fill and border colours.
        int badgeW = 32;
        int badgeH = 12;

        // Background pill - neutral gray
        int bgColor = 0x40606060;
        gfx.m_280509_(x, y, x + badgeW, y + badgeH, bgColor);

        // Border
        int borderColor = 0x30808080;
        gfx.m_280509_(x, y, x + badgeW, y + 1, borderColor);
        gfx.m_280509_(x, y + badgeH - 1, x + badgeW, y + badgeH, borderColor);
        gfx.m_280509_(x, y, x + 1, y + badgeH, borderColor);
        gfx.m_280509_(x + badgeW - 1, y, x + badgeW, y + badgeH, borderColor);

        // Dot icon
        String icon = "•";
        gfx.m_280056_(font, icon, x + 2, y + 2, 0xFFAAAAAA, false);

        // Slot count
        String slotText = listing.isLocked ? "1/1" : "0/1";
        int textColor = 0xFFB0B0B0;
        // The count text starts 10 px in, past the dot. It reads "1/1" when isLocked is set and
        // "0/1" otherwise.
        gfx.m_280056_(font, slotText, x + 10, y + 2, textColor, false);

        // Tooltip on hover
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        // If more than one hovered element sets the tooltip in a frame, the last one drawn wins.
        // The two badges do not overlap, so at most one of them can be hovered.
        if (hovered) {
            pendingTooltip = "Session capacity (preview)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }

    /**
     * Render a passcode lock badge.
     */
    private void renderLockBadge(GuiGraphics gfx, int x, int y, int mouseX, int mouseY, TradeListingEntry listing) {
        // The badge is 18x12 and is drawn only on other players' rows. Its text and colours do not
        // depend on the listing.
        int badgeW = 18;
        int badgeH = 12;

        // Background pill
        int bgColor = 0x30505050;
        gfx.m_280509_(x, y, x + badgeW, y + badgeH, bgColor);

        // Lock icon
        int iconColor = 0xFF808060;
        gfx.m_280056_(font, "L", x + 5, y + 2, iconColor, false);

        // Tooltip on hover
        boolean hovered = mouseX >= x && mouseX < x + badgeW && mouseY >= y && mouseY < y + badgeH;
        if (hovered) {
            pendingTooltip = "Password lock (not enforced yet)";
            pendingTooltipX = mouseX;
            pendingTooltipY = mouseY;
        }
    }



    /**
     * Format ban remaining time as human-readable string.
     */
    private String formatBanTime(long ms) {
        // Integer division drops sub-second remainders. 75000 gives 75 s, which is 1 minute and 15
        // s; anything under 1000 ms shows "0s".
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        if (minutes > 0) {
            // %02d pads the seconds, so 61000 ms shows "1:01" and not "1:1".
            return minutes + ":" + String.format("%02d", seconds);
        }
        return seconds + "s";
    }

    /**
     * Render the create listing dialog.
     */
    private void renderCreateDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // The dialog is 240x180 and centred in the tab. With x = y = 0, width 300 and height 220
        // it sits at (30, 20). handleCreateDialogClick computes the same origin.
        int dialogW = 240;
        int dialogH = 180;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Darken background
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);

        // Dialog panel
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        // The panel border uses the same grey as the button borders.
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);

        // Title
        gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.create_listing").getString(), dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);

        // Name field
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.name").getString() + ":", dialogX + 10, dialogY + 28, 0xFFE6E6E6, false);
        // The field spans dialog-relative x 10 to 230 and y 40 to 56, the same rectangle the click
        // handler tests to focus "name".
        renderInputField(gfx, dialogX + 10, dialogY + 40, 220, 16, listingName, "name".equals(focusedField));

        // Description field
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.description").getString() + ":", dialogX + 10, dialogY + 62, 0xFFE6E6E6, false);
        // The description field spans y 74 to 90, the rectangle that focuses "desc".
        renderInputField(gfx, dialogX + 10, dialogY + 74, 220, 16, listingDescription, "desc".equals(focusedField));

        // Icon selection
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.icon").getString() + ":", dialogX + 10, dialogY + 98, 0xFFE6E6E6, false);
        int iconBoxX = dialogX + 50;
        int iconBoxY = dialogY + 94;
        // The icon box is a 24 px square at (+50, +94). A click inside it opens the picker.
        int iconBoxSize = 24;
        boolean iconHovered = mouseX >= iconBoxX && mouseX < iconBoxX + iconBoxSize
                && mouseY >= iconBoxY && mouseY < iconBoxY + iconBoxSize;
        int iconBg = iconHovered ? 0xFF4A4A5A : 0xFF333340;
        gfx.m_280509_(iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, iconBg);
        int iconBorder = iconHovered ? 0xFF3C82FF : 0xFF404552;
        gfx.m_280509_(iconBoxX, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + 1, iconBorder);
        gfx.m_280509_(iconBoxX, iconBoxY + iconBoxSize - 1, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, iconBorder);
        gfx.m_280509_(iconBoxX, iconBoxY, iconBoxX + 1, iconBoxY + iconBoxSize, iconBorder);
        gfx.m_280509_(iconBoxX + iconBoxSize - 1, iconBoxY, iconBoxX + iconBoxSize, iconBoxY + iconBoxSize, iconBorder);
        // While the picker is open, the box content and the hint are skipped, because the popup is
        // drawn over this area.
        if (!showIconPicker) {
            if (!selectedIcon.m_41619_()) {
                // A pose stack push, a z offset of 200 and a pop wrap only this item draw, so the
                // offset does not carry over to later draws.
                gfx.m_280168_().m_85836_();
                gfx.m_280168_().m_252880_(0.0F, 0.0F, 200.0F);
                gfx.m_280480_(selectedIcon, iconBoxX + 4, iconBoxY + 4);
                gfx.m_280168_().m_85849_();
            } else {
                // Without an icon, a grey "?" is drawn roughly centred in the box.
                gfx.m_280056_(font, "?", iconBoxX + 9, iconBoxY + 8, 0xFFAAAAAA, false);
            }
        }
        // The hint is the translated prompt when no icon is chosen; otherwise it is the text from
        // the chosen stack's m_41786_.
        String iconHint = selectedIcon.m_41619_() ? Component.m_237115_("gui.swells_marketplace.trade_tab.icon_click_hint").getString() : selectedIcon.m_41786_().getString();
        // Text wider than 150 px is cut with m_92834_ at 145 and followed by "...".
        if (font.m_92895_(iconHint) > 150) iconHint = font.m_92834_(iconHint, 145) + "...";
        if (!showIconPicker) {
            gfx.m_280056_(font, iconHint, iconBoxX + iconBoxSize + 6, iconBoxY + 8, 0xFFAAAAAA, false);
        }

        // Buttons
        int btnY = dialogY + dialogH - 28;
        // The button labels are literal English, not translation keys. Cancel covers +20 to +100
        // and Create covers dialogW - 100 to dialogW - 20, both on the row at dialogH - 28.
        renderDialogButton(gfx, "Cancel", dialogX + 20, btnY, 80, 18, mouseX, mouseY);
        renderDialogButton(gfx, "Create", dialogX + dialogW - 100, btnY, 80, 18, mouseX, mouseY);

        // Icon picker popup overlay
        if (showIconPicker) {
            // Drawn last, so the popup covers everything in the dialog.
            renderIconPickerPopup(gfx, mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);
        }
    }

    /**
     * Get items from the player's market inventory.
     */
    private List<ItemStack> getMarketInventoryItems() {
        // A new list is built on every call. Slots where m_41619_ is true are skipped and m_41777_
        // of each other stack is added. Grid positions therefore index this compacted list and not
        // the inventory's slot numbers.
        List<ItemStack> items = new ArrayList<>();
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability marketInv = MarketInventoryAttachment.getMarketInventory(player);
            // The capability is null-checked even after the has-check; with no inventory the
            // result is an empty list.
            if (marketInv != null) {
                for (int i = 0; i < marketInv.getSlots(); i++) {
                    ItemStack stack = marketInv.getStackInSlot(i);
                    if (!stack.m_41619_()) {
                        items.add(stack.m_41777_());
                    }
                }
            }
        }
        return items;
    }

    /**
     * Render the icon picker popup showing market items.
     */
    private void renderIconPickerPopup(GuiGraphics gfx, int mouseX, int mouseY, int dialogX, int dialogY, int dialogW, int dialogH) {
        // Read again every frame, so the grid follows inventory changes while the popup is open.
        List<ItemStack> items = getMarketInventoryItems();

        int popupW = 180;
        int popupH = 120;
        // The popup is 180x120, centred horizontally in the dialog and 50 px below its top. With
        // dialogX 30 it starts at x 90.
        int popupX = dialogX + (dialogW - popupW) / 2;
        int popupY = dialogY + 50;

        // Use pose stack to render above everything
        gfx.m_280168_().m_85836_();
        // An offset of 300 sits above the 200 used for the selected-icon draw, so the popup covers
        // that item.
        gfx.m_280168_().m_252880_(0.0F, 0.0F, 300.0F);

        // Dim the dialog behind
        gfx.m_280509_(dialogX + 1, dialogY + 1, dialogX + dialogW - 1, dialogY + dialogH - 1, 0xA0000000);

        // Popup background
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + popupH, 0xFF252530);
        // The frame strips are 1 px thick on each edge, in the accent blue.
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + 1, 0xFF3C82FF);
        gfx.m_280509_(popupX, popupY + popupH - 1, popupX + popupW, popupY + popupH, 0xFF3C82FF);
        gfx.m_280509_(popupX, popupY, popupX + 1, popupY + popupH, 0xFF3C82FF);
        gfx.m_280509_(popupX + popupW - 1, popupY, popupX + popupW, popupY + popupH, 0xFF3C82FF);

        gfx.m_280137_(font, "Select Icon", popupX + popupW / 2, popupY + 6, 0xFFFFFFFF);

        // Close button
        int closeBtnX = popupX + popupW - 16;
        // The close hit area is 12x12, starting 16 px in from the popup's right edge and 4 px
        // down.
        int closeBtnY = popupY + 4;
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + 12
                && mouseY >= closeBtnY && mouseY < closeBtnY + 12;
        gfx.m_280056_(font, "X", closeBtnX + 2, closeBtnY + 2, closeHovered ? 0xFFFF6666 : 0xFFAAAAAA, false);

        // Item grid
        int gridX = popupX + 8;
        int gridY = popupY + 22;
        int gridW = popupW - 16;
        int gridH = popupH - 28;
        int slotSize = 20;
        int cols = gridW / slotSize;
        // The grid is 164 by 92 px in 20 px cells, which gives 8 columns and 4 rows, so 32 items
        // are visible.
        int rows = gridH / slotSize;

        if (!items.isEmpty()) {
            int maxVisible = cols * rows;
            for (int i = 0; i < Math.min(items.size(), maxVisible); i++) {
                // Row-major placement: i = 10 gives column 2 and row 1, so the cell is at gridX +
                // 40, gridY + 20.
                int col = i % cols;
                int row = i / cols;
                int slotX = gridX + col * slotSize;
                int slotY = gridY + row * slotSize;

                ItemStack stack = items.get(i + iconPickerScrollOffset);
                if (i + iconPickerScrollOffset >= items.size()) break;

                boolean slotHovered = mouseX >= slotX && mouseX < slotX + slotSize
                        && mouseY >= slotY && mouseY < slotY + slotSize;

                // Slot background
                int slotBg = slotHovered ? 0xFF4A4A6A : 0xFF3A3A4A;
                // Each cell background is 19x19, leaving a 1 px gap between neighbouring cells.
                gfx.m_280509_(slotX, slotY, slotX + slotSize - 1, slotY + slotSize - 1, slotBg);

                // Item
                gfx.m_280480_(stack, slotX + 2, slotY + 2);

                if (slotHovered) {
                    // Only the hovered cell passes its stack and the mouse position to m_280153_.
                    gfx.m_280153_(font, stack, mouseX, mouseY);
                }
            }
        } else {
            // With no items, only this centred message appears, and clicks inside the popup then
            // do nothing but close it through X or an outside click.
            gfx.m_280137_(font, "No items in market inventory", popupX + popupW / 2, popupY + 55, 0xFFAAAAAA);
        }

        // Pops the entry pushed at the start of this method, so the 300 offset does not reach
        // later draws.
        gfx.m_280168_().m_85849_();
    }

    /**
     * Draws a bordered box, then the text inset 3 px, with a trailing caret when focused.
     */
    private void renderInputField(GuiGraphics gfx, int fieldX, int fieldY, int fieldW, int fieldH, String text, boolean focused) {
        int bgColor = focused ? 0xFF3E4552 : 0xFF2A2F3A;
        int borderColor = focused ? 0xFF3C82FF : 0xFF404552;

        gfx.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + fieldH, bgColor);
        gfx.m_280509_(fieldX, fieldY, fieldX + fieldW, fieldY + 1, borderColor);
        gfx.m_280509_(fieldX, fieldY + fieldH - 1, fieldX + fieldW, fieldY + fieldH, borderColor);
        gfx.m_280509_(fieldX, fieldY, fieldX + 1, fieldY + fieldH, borderColor);
        gfx.m_280509_(fieldX + fieldW - 1, fieldY, fieldX + fieldW, fieldY + fieldH, borderColor);

        // Text
        String displayText = text;
        if (focused) {
            // The "_" caret is added before the width check, so it counts toward the overflow and
            // stays visible after trimming.
            displayText = text + "_";
        }
        // When the text is wider than fieldW - 4 (216px for these fields), only its end is kept,
        // within a fieldW - 12 budget, prefixed with "...", so the caret and newest text show.
        if (font.m_92895_(displayText) > fieldW - 4) {
            // Drops one leading character per pass and stops at the longest suffix no wider than
            // fieldW - 12 (208 px for these 220 px fields).
            String tail = displayText;
            while (font.m_92895_(tail) > fieldW - 12) tail = tail.substring(1);
            displayText = "..." + tail;
        }
        gfx.m_280056_(font, displayText, fieldX + 3, fieldY + 3, 0xFFFFFFFF, false);
    }

    /**
     * Shared by both dialogs. The label is centred on the button, with a top offset of (btnH - 8)
     * / 2: 5 px for an 18 px button and 4 px for a 16 px one.
     */
    private void renderDialogButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        int bgColor = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.m_280137_(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFFFFFFFF);
    }

    /**
     * Same geometry as renderDialogButton, with amber colours and black text. It is used for the
     * details dialog's button that opens TradeSessionScreen directly.
     */
    private void renderTestButton(GuiGraphics gfx, String text, int btnX, int btnY, int btnW, int btnH, int mouseX, int mouseY) {
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= btnY && mouseY < btnY + btnH;
        int bgColor = hovered ? 0xFFFFAA00 : 0xFFCC8800;
        gfx.m_280509_(btnX, btnY, btnX + btnW, btnY + btnH, bgColor);
        drawButtonBorder(gfx, btnX, btnY, btnW, btnH);
        gfx.m_280137_(font, text, btnX + btnW / 2, btnY + (btnH - 8) / 2, 0xFF000000);
    }

    /**
     * Four 1 px strips along the edges, drawn inside the given rectangle.
     */
    private void drawButtonBorder(GuiGraphics gfx, int bx, int by, int bw, int bh) {
        int borderColor = 0xFF404552;
        gfx.m_280509_(bx, by, bx + bw, by + 1, borderColor);
        gfx.m_280509_(bx, by + bh - 1, bx + bw, by + bh, borderColor);
        gfx.m_280509_(bx, by, bx + 1, by + bh, borderColor);
        gfx.m_280509_(bx + bw - 1, by, bx + bw, by + bh, borderColor);
    }

    /**
     * Same strips and colour as drawButtonBorder, used for dialog panels.
     */
    private void drawPanelBorder(GuiGraphics gfx, int px, int py, int pw, int ph) {
        int borderColor = 0xFF404552;
        gfx.m_280509_(px, py, px + pw, py + 1, borderColor);
        gfx.m_280509_(px, py + ph - 1, px + pw, py + ph, borderColor);
        gfx.m_280509_(px, py, px + 1, py + ph, borderColor);
        gfx.m_280509_(px + pw - 1, py, px + pw, py + ph, borderColor);
    }

    /**
     * Example: height 200 gives a track of 170. With 10 listings and 4 visible, the thumb is
     * max(20, 68) = 68 and maxScroll is 6. Offset 3 puts the thumb at listY + 102 * 3 / 6 = listY
     * + 51.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listY) {
        int scrollBarX = x + width - 6;
        int scrollBarH = height - (listY - y) - 10;
        int thumbH = Math.max(20, scrollBarH * visibleItems / totalItems);
        int maxScroll = totalItems - visibleItems;
        // Math.max(1, ...) keeps the division defined even if visibleItems equals totalItems.
        int thumbY = listY + (scrollBarH - thumbH) * scrollOffset / Math.max(1, maxScroll);

        // The 4 px track sits 6 px in from the tab's right edge, with the thumb drawn over it.
        gfx.m_280509_(scrollBarX, listY, scrollBarX + 4, listY + scrollBarH, 0x40FFFFFF);
        gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 4, thumbY + thumbH, 0x80FFFFFF);
    }

    /**
     * Render the details dialog for a selected listing.
     * Shows different content/actions based on whether the listing is being used in a session.
     */
    private void renderDetailsDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Returns early with no selection, so nothing is drawn.
        if (selectedListing == null) return;

        int dialogW = 220;
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        // The dialog is 220x140 and centred. handleDetailsDialogClick derives the same origin for
        // its hit tests.
        int dialogY = y + (height - dialogH) / 2;

        // Darken background
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);

        // Dialog panel
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        drawPanelBorder(gfx, dialogX, dialogY, dialogW, dialogH);

        // Title
        gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.your_listing").getString(), dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);

        // Icon
        int iconX = dialogX + 10;
        int iconY = dialogY + 26;
        // The icon is drawn only when m_41619_ is false. The name is placed 22 px right of the
        // icon.
        if (!selectedListing.iconStack.m_41619_()) {
            gfx.m_280480_(selectedListing.iconStack, iconX, iconY);
        }

        // Info
        gfx.m_280056_(font, selectedListing.name, iconX + 22, iconY + 4, 0xFFFFFFFF, false);
        if (!selectedListing.description.isEmpty()) {
            // The description goes on one line at +48, and only when it is non-empty.
            gfx.m_280056_(font, selectedListing.description, dialogX + 10, dialogY + 48, 0xFFE6E6E6, false);
        }

        // Time
        String timeStr = formatTimeRemaining(selectedListing.remainingTimeMs);
        int timeColor = selectedListing.remainingTimeMs < 60000L ? 0xFFF44336 : 0xFFAAAAAA;
        // Same one-minute red threshold as the row, with the formatted time passed into a
        // translation key.
        gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.trade_tab.time", timeStr).getString(), dialogX + 10, dialogY + 64, timeColor, false);

        // Session status
        if (selectedListing.isLocked) {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.status_session").getString(), dialogX + 10, dialogY + 80, 0xFF4CAF50, false);
            // The session row is at dialogH - 46, which is 94 px down. Open Session covers +10 to
            // +105 and Kick Buyer covers +115 to +210.
            int btnY = dialogY + dialogH - 46;
            renderDialogButton(gfx, "Open Session", dialogX + 10, btnY, 95, 16, mouseX, mouseY);
            renderDialogButton(gfx, "Kick Buyer", dialogX + dialogW - 105, btnY, 95, 16, mouseX, mouseY);
        } else {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.trade_tab.status_waiting").getString(), dialogX + 10, dialogY + 80, 0xFFAAAAAA, false);
            // Test button to open trade session UI directly
            int testBtnY = dialogY + dialogH - 46;
            // Not locked: a 130 px wide button on the same row opens TradeSessionScreen without a
            // session check.
            renderTestButton(gfx, "[TEST] Open Session UI", dialogX + 10, testBtnY, 130, 16, mouseX, mouseY);
        }

        // Close and Cancel buttons
        int btnY = dialogY + dialogH - 24;
        // The bottom row is at dialogH - 24, which is 116 px down. Close covers +10 to +70 and
        // Cancel Listing covers +120 to +210.
        renderDialogButton(gfx, "Close", dialogX + 10, btnY, 60, 16, mouseX, mouseY);
        renderDialogButton(gfx, "Cancel Listing", dialogX + dialogW - 100, btnY, 90, 16, mouseX, mouseY);
    }

    /**
     * Minutes are not wrapped into hours. 125500 ms becomes 125 s, shown as "2:05 remaining", and
     * 3600000 shows "60:00 remaining". Zero or negative values show "Expired".
     */
    private String formatTimeRemaining(long ms) {
        if (ms <= 0) return "Expired";

        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;

        return String.format("%d:%02d remaining", minutes, seconds);
    }

    /**
     * Order matters. An open dialog takes every click and returns true, so the list underneath
     * cannot react. Then comes the Create button, and then the rows.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle create dialog first
        if (showCreateDialog) {
            handleCreateDialogClick(mouseX, mouseY, button);
            return true;
        }

        // Handle details dialog
        if (showDetailsDialog) {
            handleDetailsDialogClick(mouseX, mouseY, button);
            return true;
        }

        // Create Listing button
        int createBtnW = 80;
        // Must match the Create button rectangle in renderContent.
        int createBtnX = x + width - createBtnW - 6;
        int createBtnY = y + 2;
        int createBtnH = 16;

        if (mouseX >= createBtnX && mouseX < createBtnX + createBtnW
                && mouseY >= createBtnY && mouseY < createBtnY + createBtnH) {
            // Opening the dialog resets every input, so values left behind by a cancelled dialog
            // are not shown again.
            showCreateDialog = true;
            listingName = "";
            listingDescription = "";
            selectedIcon = ItemStack.f_41583_;
            focusedField = "name";
            showIconPicker = false;
            return true;
        }

        // Listing buttons
        int listY = y + 14 + 6;
        // Same row count as renderContent, so hit rows line up with drawn rows.
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);

        for (int i = 0; i < Math.min(listings.size(), maxVisible); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= listings.size()) break;

            TradeListingEntry listing = listings.get(displayIndex);
            int entryY = listY + i * (LISTING_HEIGHT + LISTING_PADDING);
            int rowX = x + 4;
            int rowW = width - 8;
            int rowH = LISTING_HEIGHT;

            // Check if clicking on the row (but not on button)
            if (mouseX >= rowX && mouseX < rowX + rowW && mouseY >= entryY && mouseY < entryY + rowH) {
                // Like the renderer, branches on whether the listing's lister id equals the
                // player's m_20148_, then tests the matching button rectangle.
                if (!listing.listerId.equals(player.m_20148_())) {
                    int btnW = 50;
                    int btnX = rowX + rowW - btnW - 4;
                    int btnY = entryY + 4;
                    int btnH = rowH - 8;

                    // Check if clicking the join button
                    if (mouseX >= btnX && mouseX < btnX + btnW
                            && mouseY >= btnY && mouseY < btnY + btnH) {
                        // Clicks on a banned or full listing are consumed without sending
                        // anything, matching the non-join look of those buttons.
                        if (listing.isBanned) {
                            return true;
                        }
                        if (listing.isLocked) {
                            return true;
                        }
                        // No local state changes here; any result comes back from the server.
                        NetworkHandler.sendToServer(new JoinTradeListingC2S(listing.listingId));
                        LOGGER.debug("Join listing: {}", listing.listingId);
                        return true;
                    }
                } else {
                    // Cancel button for own listings
                    int cancelBtnW = 60;
                    int cancelBtnX = rowX + rowW - cancelBtnW - 4;
                    int cancelBtnY = entryY + 4;
                    int cancelBtnH = rowH - 8;

                    if (mouseX >= cancelBtnX && mouseX < cancelBtnX + cancelBtnW
                            && mouseY >= cancelBtnY && mouseY < cancelBtnY + cancelBtnH) {
                        // Cancels immediately from the row with no confirmation. The row stays
                        // listed until a later updateListings drops it.
                        NetworkHandler.sendToServer(new CancelTradeListingC2S(listing.listingId));
                        LOGGER.debug("Cancel listing: {}", listing.listingId);
                        return true;
                    }
                }

                // Clicked on row - select it
                selectedListing = listing;
                // Any row click selects the listing, but the details dialog opens only for the
                // player's own listings.
                if (listing.listerId.equals(player.m_20148_())) {
                    showDetailsDialog = true;
                }
                return true;
            }
        }

        // Returning false outside every handled area lets the caller pass the click on.
        return false;
    }

    /**
     * Uses the same dialog geometry as renderCreateDialog. It returns true for every click, so
     * clicks outside the controls or the panel neither close the dialog nor reach the list.
     */
    private boolean handleCreateDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 240;
        int dialogH = 180;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Handle icon picker popup clicks first
        if (showIconPicker) {
            // While the picker is open, only its handler sees clicks, so the dialog's fields
            // underneath cannot be focused.
            return handleIconPickerClick(mouseX, mouseY, dialogX, dialogY, dialogW, dialogH);
        }

        // Name field click
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 230
                && mouseY >= dialogY + 40 && mouseY < dialogY + 56) {
            focusedField = "name";
            return true;
        }

        // Description field click
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 230
                && mouseY >= dialogY + 74 && mouseY < dialogY + 90) {
            focusedField = "desc";
            return true;
        }

        // Icon picker button click
        int iconBoxX = dialogX + 50;
        int iconBoxY = dialogY + 94;
        int iconBoxSize = 24;
        if (mouseX >= iconBoxX && mouseX < iconBoxX + iconBoxSize
                && mouseY >= iconBoxY && mouseY < iconBoxY + iconBoxSize) {
            showIconPicker = true;
            // The picker scroll is reset each time the picker opens.
            iconPickerScrollOffset = 0;
            return true;
        }

        // Cancel/Create buttons
        int btnY = dialogY + dialogH - 28;
        if (mouseX >= dialogX + 20 && mouseX < dialogX + 100
                && mouseY >= btnY && mouseY < btnY + 18) {
            // Hides the dialog and keeps the typed text, which the next opening clears anyway.
            showCreateDialog = false;
            return true;
        }

        if (mouseX >= dialogX + dialogW - 100 && mouseX < dialogX + dialogW - 20
                && mouseY >= btnY && mouseY < btnY + 18) {
            // A blank name makes Create do nothing and the dialog stays open.
            if (!listingName.isBlank()) {
                // The dialog closes right after sending, without waiting for the server.
                NetworkHandler.sendToServer(new CreateTradeListingC2S(listingName, listingDescription, selectedIcon));
                LOGGER.debug("Create listing: {} - {}", listingName, listingDescription);
                showCreateDialog = false;
            }
            return true;
        }

        // Any other click inside or outside the dialog is consumed.
        return true;
    }

    /**
     * Handle clicks in the icon picker popup.
     */
    private boolean handleIconPickerClick(double mouseX, double mouseY, int dialogX, int dialogY, int dialogW, int dialogH) {
        // Rebuilt the same way as in the renderer, so a click maps to the item drawn in that cell
        // as long as the inventory has not changed in between.
        List<ItemStack> items = getMarketInventoryItems();

        int popupW = 180;
        int popupH = 120;
        int popupX = dialogX + (dialogW - popupW) / 2;
        // Must match the popup geometry in renderIconPickerPopup.
        int popupY = dialogY + 50;

        // Close button
        int closeBtnX = popupX + popupW - 16;
        int closeBtnY = popupY + 4;
        if (mouseX >= closeBtnX && mouseX < closeBtnX + 12
                && mouseY >= closeBtnY && mouseY < closeBtnY + 12) {
            // Closes the picker only; the create dialog stays open.
            showIconPicker = false;
            return true;
        }

        // Item grid clicks
        int gridX = popupX + 8;
        int gridY = popupY + 22;
        int gridW = popupW - 16;
        int gridH = popupH - 28;
        int slotSize = 20;
        int cols = gridW / slotSize;
        int rows = gridH / slotSize;
        // Same grid as the renderer: 8 columns by 4 rows gives 32 cells.
        int maxVisible = cols * rows;

        for (int i = 0; i < Math.min(items.size(), maxVisible); i++) {
            int itemIndex = i + iconPickerScrollOffset;
            // itemIndex shifts the cell index by iconPickerScrollOffset into the compacted item
            // list.
            if (itemIndex >= items.size()) break;

            int col = i % cols;
            int row = i / cols;
            int slotX = gridX + col * slotSize;
            int slotY = gridY + row * slotSize;

            if (mouseX >= slotX && mouseX < slotX + slotSize
                    && mouseY >= slotY && mouseY < slotY + slotSize) {
                // Stores m_255036_(1) of the clicked stack and closes the picker.
                selectedIcon = items.get(itemIndex).m_255036_(1);
                showIconPicker = false;
                return true;
            }
        }

        // Click outside popup - close it
        if (mouseX < popupX || mouseX >= popupX + popupW
                || mouseY < popupY || mouseY >= popupY + popupH) {
            // A click outside the popup but inside the dialog also closes it. Clicks on empty
            // popup area leave it open.
            showIconPicker = false;
            return true;
        }

        return true;
    }

    /**
     * Uses the same layout as renderDetailsDialog. The session row is tested first, then the Close
     * and Cancel Listing row.
     */
    private boolean handleDetailsDialogClick(double mouseX, double mouseY, int button) {
        // A selection dropped by a refresh makes the first click just close the dialog.
        if (selectedListing == null) {
            showDetailsDialog = false;
            return true;
        }

        int dialogW = 220;
        int dialogH = 140;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Session action buttons (if in session)
        if (selectedListing.isLocked) {
            // Open Session and Kick Buyer buttons
            int sessionBtnY = dialogY + dialogH - 46;

            // Open Session button
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 105
                    && mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                // Open the trade session screen if we're in a session
                if (TradeSessionClientCache.isInSession()) {
                    // The flag is cleared before the cache opens the session screen. If the player
                    // is not in a session, the dialog stays open and only a warning is logged.
                    showDetailsDialog = false;
                    TradeSessionClientCache.forceOpenScreen();
                } else {
                    LOGGER.warn("[TRADE_UI] Not in a session - cannot open session screen");
                }
                return true;
            }

            // Kick Buyer button
            if (mouseX >= dialogX + dialogW - 105 && mouseX < dialogX + dialogW - 10
                    && mouseY >= sessionBtnY && mouseY < sessionBtnY + 16) {
                // Kick uses the session id from the client cache, not the selected listing's id.
                // With no cached session, the click is swallowed and the dialog stays open.
                SyncTradeSessionS2C.SessionData session = TradeSessionClientCache.getCurrentSession();
                if (session != null) {
                    NetworkHandler.sendToServer(new KickBuyerFromTradeC2S(session.sessionId));
                    showDetailsDialog = false;
                }
                return true;
            }
        } else {
            // Test button to open trade session UI
            int testBtnY = dialogY + dialogH - 46;
            if (mouseX >= dialogX + 10 && mouseX < dialogX + 140
                    && mouseY >= testBtnY && mouseY < testBtnY + 16) {
                // Hides the dialog, then replaces the current screen through m_91152_ with a
                // TradeSessionScreen built from the client's f_91074_.
                showDetailsDialog = false;
                // Open the trade session screen directly
                Minecraft mc = Minecraft.m_91087_();
                mc.m_91152_(new TradeSessionScreen(mc.f_91074_));
                return true;
            }
        }

        // Close and Cancel buttons
        int btnY = dialogY + dialogH - 24;

        // Close button
        if (mouseX >= dialogX + 10 && mouseX < dialogX + 70
                && mouseY >= btnY && mouseY < btnY + 16) {
            // Only hides the dialog; the selection stays.
            showDetailsDialog = false;
            return true;
        }

        // Cancel Listing button
        if (mouseX >= dialogX + dialogW - 100 && mouseX < dialogX + dialogW - 10
                && mouseY >= btnY && mouseY < btnY + 16) {
            // selectedListing is left set, so the row keeps its highlight until another selection or
            // until an update drops the listing.
            NetworkHandler.sendToServer(new CancelTradeListingC2S(selectedListing.listingId));
            // The dialog closes right away; the listing leaves the list only after a later update.
            showDetailsDialog = false;
            return true;
        }

        // Clicks elsewhere are consumed and the dialog stays open.
        return true;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Same rows as renderContent; the offset stays between the first row and the last full page.
        int listY = y + 14 + 6;
        int maxVisible = (height - (listY - y) - 10) / (LISTING_HEIGHT + LISTING_PADDING);
        // Example: with 10 listings, 4 visible and offset 0, a delta of -1 gives 1, which is
        // within the maximum of 6. Fractional deltas truncate toward zero, so 0.5 does not scroll.
        // With fewer listings than rows, the upper bound is negative and the clamp gives 0.
        scrollOffset = Math.max(0, Math.min(listings.size() - maxVisible, scrollOffset - (int) delta));
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Keys are handled only while the create dialog is open; otherwise false passes them on.
        if (!showCreateDialog) return false;

        if (keyCode == 259) { // BACKSPACE
            // Removes the last character of the focused field; an empty field is left unchanged.
            if ("name".equals(focusedField) && !listingName.isEmpty()) {
                listingName = listingName.substring(0, listingName.length() - 1);
            } else if ("desc".equals(focusedField) && !listingDescription.isEmpty()) {
                listingDescription = listingDescription.substring(0, listingDescription.length() - 1);
            }
            return true;
        }

        if (keyCode == 258) { // TAB
            // Toggles focus between the name and description fields.
            focusedField = "name".equals(focusedField) ? "desc" : "name";
            return true;
        }

        if (keyCode == 256) { // ESCAPE
            // Closes the dialog and reports the key as handled, keeping the typed text until the
            // next opening clears it.
            showCreateDialog = false;
            return true;
        }

        if (keyCode == 257) { // ENTER
            // Same rule as the Create button: a blank name keeps the dialog open and sends
            // nothing.
            if (!listingName.isBlank()) {
                NetworkHandler.sendToServer(new CreateTradeListingC2S(listingName, listingDescription, selectedIcon));
                showCreateDialog = false;
            }
            return true;
        }

        // Every other key is consumed while the dialog is open.
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters go to the fields only while the create dialog is open.
        if (!showCreateDialog) return false;

        // Allowed characters are letters and digits as Character.isLetterOrDigit defines them
        // (including non-Latin ones), plus space - _ ! . , ? ' and :. Others are consumed and
        // dropped.
        if (!Character.isLetterOrDigit(codePoint) && codePoint != ' ' && codePoint != '-'
                && codePoint != '_' && codePoint != '!' && codePoint != '.' && codePoint != ','
                && codePoint != '?' && codePoint != '\'' && codePoint != ':') {
            return true;
        }

        // Once a field reaches its limit, further characters are dropped silently.
        if ("name".equals(focusedField) && listingName.length() < 32) {
            listingName += codePoint;
        } else if ("desc".equals(focusedField) && listingDescription.length() < 128) {
            listingDescription += codePoint;
        }
        return true;
    }

    /**
     * Represents a trade listing entry (client-side data).
     */
    public static class TradeListingEntry {
        /**
         * Identity for selection; refreshListingsIfNeeded and renderListingRow compare entries by
         * this id.
         */
        public UUID listingId;
        /**
         * Compared with the viewing player's m_20148_ to choose between Join and Cancel and
         * whether the details dialog opens.
         */
        public UUID listerId;
        public String listerName;
        public String name;
        public String description;
        public ItemStack iconStack;
        public long remainingTimeMs;
        /**
         * Drives the "1/1" slot text, the full-button state and the session buttons in the details
         * dialog.
         */
        public boolean isLocked;
        /**
         * Takes precedence over isLocked for the join button, which then shows banRemainingMs
         * formatted by formatBanTime.
         */
        public boolean isBanned;
        public long banRemainingMs;

        public TradeListingEntry(UUID listingId, UUID listerId, String listerName, String name, String description, ItemStack iconStack, long remainingTimeMs) {
            // The shorter constructor makes an entry that is not locked, not banned and has a ban
            // time of 0.
            this(listingId, listerId, listerName, name, description, iconStack, remainingTimeMs, false, false, 0);
        }

        public TradeListingEntry(UUID listingId, UUID listerId, String listerName, String name, String description, ItemStack iconStack, long remainingTimeMs, boolean isLocked, boolean isBanned, long banRemainingMs) {
            this.listingId = listingId;
            this.listerId = listerId;
            this.listerName = listerName;
            this.name = name;
            this.description = description;
            this.iconStack = iconStack;
            this.remainingTimeMs = remainingTimeMs;
            this.isLocked = isLocked;
            this.isBanned = isBanned;
            this.banRemainingMs = banRemainingMs;
        }
    }

}
