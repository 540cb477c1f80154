/*
 * Drives the marketplace tab where a player manages items held in their market inventory: it lists
 * those items with per-row withdraw and List buttons, opens a sell-order dialog for a chosen row,
 * and hosts a deposit popup and a stall popup drawn over the list. Rendering and input share state
 * through the showOrderDialog, showDepositPopup and showStallPopup flags, and the click handlers
 * recompute the coordinates the render methods used, so a layout change must be made in both
 * places. The list is read from MarketInventoryAttachment, while RequestMarketInventoryC2S is
 * throttled by a cooldown and paused while the dialog is open. Withdraw, deposit and create-order
 * actions send a packet and then reset the request state so the next frame asks the server for
 * fresh inventory.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.capability.MarketInventoryAttachment;
import com.example.examplemod.capability.MarketInventoryCapability;
import com.example.examplemod.client.ClientSoldStatsCache;
import com.example.examplemod.marketplace.gui.widget.OpenStallPopup;
import com.example.examplemod.marketplace.stalls.StallStyle;
import com.example.examplemod.network.CloseStallC2S;
import com.example.examplemod.network.CreateSellOrderC2S;
import com.example.examplemod.network.CreateStallC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestMarketInventoryC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncOwnStallS2C;
import com.example.examplemod.network.WithdrawMarketSlotC2S;
import com.example.examplemod.trade.network.DepositPlayerSlotToMarketC2S;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

import org.slf4j.Logger;

/**
 * Rendering arrives through renderContent and input through the overridden mouse, key and scroll
 * handlers; clicks on list rows are matched against the hit boxes recorded during the last list
 * render.
 */
public class CreateOrderTab extends MarketScreenTab {
    
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Pairs a stack read from the market inventory with the slot index it came from; that index is
     * what the withdraw and create-order packets send.
     */
    private static class InventoryItem {
        ItemStack stack;
        int slotIndex;
        
        InventoryItem(ItemStack stack, int slotIndex) {
            this.stack = stack;
            this.slotIndex = slotIndex;
        }
    }
    
    /**
     * Hit box recorded while a row is drawn, tagged with the row's item and an action string,
     * "withdraw" or "list", that handleButtonClicks dispatches on.
     */
    private static class ClickableButton {
        final int x, y, width, height;
        final InventoryItem item;
        final String action;
        
        ClickableButton(int x, int y, int width, int height, InventoryItem item, String action) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.item = item;
            this.action = action;
        }
        
        /**
         * Half-open test: a box at x=10 with width 14 covers 10 up to but not including 24, so two
         * adjacent boxes never both match one pixel.
         */
        boolean contains(double mouseX, double mouseY) {
            return mouseX >= x && mouseX < x + width && mouseY >= y && mouseY < y + height;
        }
    }
    
    /**
     * Cleared and refilled by renderItemList each time the list is drawn and cleared by the empty
     * state; only rows visible after scrolling are added, so rows scrolled out of view can't be
     * clicked.
     */
    private final List<ClickableButton> clickableButtons = new ArrayList<>();
    private final Player player;
    /**
     * Index of the first list row shown; renderItemList and mouseScrolled both clamp it to
     * 0..(item count - visible rows).
     */
    private int scrollOffset = 0;
    
    /**
     * Row pitch of the market list; renderItemList and mouseScrolled both divide by it to count
     * how many rows fit.
     */
    private static final int ITEM_HEIGHT = 18;
    private static final int ROW_PADDING = 6;
    private static final int ICON_SIZE = 18;
    /**
     * Adding 18 to this puts row text at x + 46, right of the withdraw box and the icon.
     */
    private static final int TEXT_LEFT_OFFSET = 28;
    
    // Track if we've requested inventory this session to avoid spamming
    private boolean hasRequestedInventory = false;
    /**
     * Time of the last inventory request in milliseconds; the action handlers set it to 0 so the
     * next frame's check passes at once.
     */
    private long lastInventoryRequestTime = 0;
    /**
     * Minimum gap in milliseconds between inventory requests; because the check runs on every
     * rendered frame, requests repeat about every 300 ms while the list is shown.
     */
    private static final long INVENTORY_REQUEST_COOLDOWN = 300;
    
    /**
     * Snapshot of the row chosen with a List button; renderNormalContent shows the order dialog
     * only while showOrderDialog is set and m_41619_ on this stack returns false.
     */
    private ItemStack selectedItem = ItemStack.f_41583_;
    /**
     * Market slot behind selectedItem, or -1 when nothing is selected; it is the slot sent in
     * CreateSellOrderC2S.
     */
    private int selectedSlotIndex = -1;
    private String selectedItemId = "";  // Item registry ID sent with the sell order
    private String selectedItemIdentityKey = "";  // Cache key for sold stats
    /**
     * While true, inventory requests and cache refreshes pause, the Deposit Items and stall
     * buttons ignore clicks, and other clicks go to the dialog.
     */
    private boolean showOrderDialog = false;
    
    // Local cache of deposited items
    private List<InventoryItem> cachedDepositedItems = new ArrayList<>();
    
    // Order creation fields
    private int orderQuantity = 1;
    private long orderPricePerItem = 1;
    /**
     * Raw digit strings typed into the dialog; charTyped caps quantity at 3 digits and price at
     * 10, so parsed values stay within int and long.
     */
    private String quantityInput = "1";
    private String priceInput = "1";
    /**
     * Empty means no field has focus, which makes charTyped ignore input; Tab switches between the
     * two names.
     */
    private String focusedField = ""; // "quantity" or "price"
    
    // Stall popup
    private OpenStallPopup stallPopup = null;
    /**
     * Every popup routing branch checks this together with stallPopup != null; each stall callback
     * clears both.
     */
    private boolean showStallPopup = false;
    
    // Open/Edit Stall button dimensions
    private static final int OPEN_STALL_BUTTON_HEIGHT = 22;
    
    // Deposit popup
    private boolean showDepositPopup = false;
    /**
     * First visible row of the deposit grid, counted in rows of 9 cells; set back to 0 each time
     * the popup opens.
     */
    private int depositPopupScroll = 0;
    
    /**
     * The player is kept to read the market attachment and inventory slots and to show messages.
     */
    public CreateOrderTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }
    
    /**
     * Clearing the cache and the request flag makes the next renderNormalContent send a request
     * right away and rebuild the list from the attachment.
     */
    @Override
    public void onTabActivated() {
        // Reset inventory request tracking when tab is activated
        hasRequestedInventory = false;
        cachedDepositedItems.clear();
        LOGGER.debug("[CreateOrder] Tab activated - cache cleared");
    }
    
    /**
     * The stall popup takes precedence over the deposit popup; in both cases the normal content is
     * drawn first so the popup lies on top of it.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // If stall popup is open, render it on top
        if (showStallPopup && stallPopup != null) {
            // Render the normal content first as background
            renderNormalContent(gfx, mouseX, mouseY, partialTick);
            // Then render the popup on top
            stallPopup.render(gfx, mouseX, mouseY, partialTick);
            return;
        }
        
        // If deposit popup is open, render it on top
        if (showDepositPopup) {
            renderNormalContent(gfx, mouseX, mouseY, partialTick);
            renderDepositPopup(gfx, mouseX, mouseY);
            return;
        }
        
        // Otherwise render normal content
        renderNormalContent(gfx, mouseX, mouseY, partialTick);
    }
    
    /**
     * Per frame: maybe request inventory, show the order dialog if one is open, otherwise draw the
     * stall button and then either the item list or the empty-state text.
     */
    private void renderNormalContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Only request fresh inventory when the tab is first accessed or after cooldown
        long now = System.currentTimeMillis();
        // Requests keep going while a popup is drawn over the list, since both popups call this
        // method; they stop only while the order dialog is open. Example: a request at 1000 ms
        // blocks further ones until a frame after 1300 ms.
        if (!showOrderDialog && (!hasRequestedInventory || now - lastInventoryRequestTime > INVENTORY_REQUEST_COOLDOWN)) {
            NetworkHandler.sendToServer(new RequestMarketInventoryC2S());
            hasRequestedInventory = true;
            lastInventoryRequestTime = now;
            LOGGER.debug("CreateOrderTab - Requesting fresh inventory from server");
        }
        
        // The dialog replaces the whole list view, stall button included, so clickableButtons
        // keeps whatever the last list render left in it.
        if (showOrderDialog && !selectedItem.m_41619_()) {
            renderOrderDialog(gfx, mouseX, mouseY);
            return;
        }
        
        // Always render Open Stall button at the top
        renderOpenStallButton(gfx, mouseX, mouseY);
        
        // Get items from server data
        List<InventoryItem> depositedItems = getDepositedItems();
        
        // Only update cache if:
        // 1. Cache is empty (initial load)
        // 2. Size changed (items added/removed)
        // 3. Items actually changed (different items or quantities)
        boolean needsUpdate = !showOrderDialog && (
            cachedDepositedItems.isEmpty() || 
            cachedDepositedItems.size() != depositedItems.size() ||
            !listsMatch(cachedDepositedItems, depositedItems)
        );
        
        // Replacing the cache only on a change keeps the list stable between frames; the handlers
        // that clear the cache force the next frame through this branch.
        if (needsUpdate) {
            // A new list is stored so later clears of the cache leave the list returned by
            // getDepositedItems alone.
            cachedDepositedItems = new ArrayList<>(depositedItems);
            LOGGER.debug("[CreateOrder] Cache updated - {} deposited items", cachedDepositedItems.size());
            
            // Debug log first few items
            for (int i = 0; i < Math.min(5, cachedDepositedItems.size()); i++) {
                InventoryItem item = cachedDepositedItems.get(i);
                LOGGER.debug("[CreateOrder] Cached item {}: {} at slot {}", 
                    i, item.stack.m_41611_().getString(), item.slotIndex);
            }
        }
        
        // Clearing the boxes here keeps row hit boxes from an earlier list from reacting after the
        // last item leaves.
        if (cachedDepositedItems.isEmpty()) {
            clickableButtons.clear();
            renderEmptyState(gfx);
            return;
        }
        
        renderItemList(gfx, cachedDepositedItems, mouseX, mouseY);
    }
    
    /**
     * Compares position by position: each pair must share the slot index, pass ItemStack.m_150942_
     * and have equal m_41613_ values. The same items in a different order therefore count as a
     * change.
     */
    private boolean listsMatch(List<InventoryItem> list1, List<InventoryItem> list2) {
        if (list1.size() != list2.size()) return false;
        
        for (int i = 0; i < list1.size(); i++) {
            InventoryItem item1 = list1.get(i);
            InventoryItem item2 = list2.get(i);
            
            // Check slot index
            if (item1.slotIndex != item2.slotIndex) return false;
            
            // Check item and quantity
            if (!ItemStack.m_150942_(item1.stack, item2.stack)) return false;
            if (item1.stack.m_41613_() != item2.stack.m_41613_()) return false;
        }
        
        return true;
    }
    
    /**
     * Walks every slot of the market capability in index order and keeps stacks for which m_41619_
     * returns false, pairing each m_41777_ result with its slot. Returns an empty list when the
     * player has no market inventory; items in slots 2 and 5 only give two entries with slotIndex
     * 2 and 5.
     */
    private List<InventoryItem> getDepositedItems() {
        List<InventoryItem> items = new ArrayList<>();
        
        // Read from the client-side market inventory capability
        if (MarketInventoryAttachment.hasMarketInventory(player)) {
            MarketInventoryCapability capability = MarketInventoryAttachment.getMarketInventory(player);
            for (int i = 0; i < capability.getSlots(); i++) {
                ItemStack stack = capability.getStackInSlot(i);
                if (!stack.m_41619_()) {
                    items.add(new InventoryItem(stack.m_41777_(), i));
                }
            }
        }
        
        return items;
    }
    
    /**
     * The button spans the tab width minus 6 px on each side and starts 4 px below the top;
     * mouseClicked repeats these numbers for its hit test.
     */
    private void renderOpenStallButton(GuiGraphics gfx, int mouseX, int mouseY) {
        int buttonX = x + 6;
        int buttonY = y + 4;  // Top of the tab panel
        int buttonW = width - 12;
        int buttonH = OPEN_STALL_BUTTON_HEIGHT;
        
        // Check hover
        boolean isHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                           mouseY >= buttonY && mouseY < buttonY + buttonH;
        
        // Check if player has a stall
        boolean hasStall = SyncOwnStallS2C.ClientOwnStallCache.hasStall();
        
        // Button color based on whether player has a stall (editing vs opening)
        int bgColor;
        int borderColor;
        String buttonText;
        
        // Label and colours follow the client stall cache; openStallPopup reads the same cache to
        // choose edit or create mode.
        if (hasStall) {
            // Player has a stall - show "Edit Stall" in blue
            bgColor = isHovered ? 0xFF3A5D8D : 0xFF2A4D7D;  // Blue colors
            borderColor = isHovered ? 0xFF4A7DAD : 0xFF3A6D9D;
            buttonText = "Edit Stall";
        } else {
            // No stall - show "Open Stall" in green
            bgColor = isHovered ? 0xFF3A6D4A : 0xFF2A5D3A;  // Green colors
            borderColor = isHovered ? 0xFF4A8D5A : 0xFF3A7D4A;
            buttonText = "Open Stall";
        }
        
        // Draw button background
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, bgColor);
        // Draw border
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + 1, borderColor);
        gfx.m_280509_(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, borderColor);
        gfx.m_280509_(buttonX, buttonY, buttonX + 1, buttonY + buttonH, borderColor);
        gfx.m_280509_(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, borderColor);
        
        // Draw text
        int textWidth = font.m_92895_(buttonText);
        // Centred horizontally by measured text width and vertically for 8 px text: (22 - 8) / 2 =
        // 7 px down.
        gfx.m_280056_(font, buttonText, buttonX + (buttonW - textWidth) / 2, buttonY + (buttonH - 8) / 2, 0xFFFFFFFF, false);
    }
    
    /**
     * Get Y position of the Open Stall button for click detection
     */
    private int getOpenStallButtonY() {
        return y + 4;
    }
    
    /**
     * Get height of the Open Stall button
     */
    private int getOpenStallButtonHeight() {
        return OPEN_STALL_BUTTON_HEIGHT;
    }
    
    /**
     * Text starts at y + 14 + 22 + 10 = y + 46, below the stall button that ends at y + 26.
     */
    private void renderEmptyState(GuiGraphics gfx) {
        int textX = x + ROW_PADDING;
        int startY = y + 14 + getOpenStallButtonHeight() + 10;  // Offset by button height
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.no_items").getString(), 
                       textX, startY, 0xFFE6E6E6, false);
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.drag_items").getString(), 
                       textX, startY + 16, 0xFFAAAAAA, false);
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.return_here").getString(), 
                       textX, startY + 32, 0xFFAAAAAA, false);
    }
    
    /**
     * Layout: heading 10 px above listStartY = y + 42, a Deposit Items button right-aligned on the
     * heading row, a hint line at listStartY, then rows from y + 58 at 18 px each.
     */
    private void renderItemList(GuiGraphics gfx, List<InventoryItem> items, int mouseX, int mouseY) {
        clickableButtons.clear();
        
        int textX = x + ROW_PADDING;
        // Must match listStartY in mouseClicked and the y + 58 row start used by mouseScrolled.
        int listStartY = y + 14 + getOpenStallButtonHeight() + 6;  // Offset by button height
        
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.deposited_items").getString(), 
                       textX, listStartY - 10, 0xFFFFFFFF, false);
        
        // Add Deposit Items button (top right)
        int depositBtnW = 70;
        int depositBtnH = 12;
        // Right-aligned inside ROW_PADDING; with width 300 the box spans x + 224 to x + 294.
        int depositBtnX = x + width - depositBtnW - ROW_PADDING;
        int depositBtnY = listStartY - 12;
        boolean depositHovered = mouseX >= depositBtnX && mouseX < depositBtnX + depositBtnW &&
                                 mouseY >= depositBtnY && mouseY < depositBtnY + depositBtnH;
        int depositBtnBg = depositHovered ? 0xFF2D6A4F : 0xFF1B4332;
        gfx.m_280509_(depositBtnX, depositBtnY, depositBtnX + depositBtnW, depositBtnY + depositBtnH, depositBtnBg);
        gfx.m_280509_(depositBtnX, depositBtnY, depositBtnX + depositBtnW, depositBtnY + 1, 0xFF40916C);
        gfx.m_280137_(font, "Deposit Items", depositBtnX + depositBtnW / 2, depositBtnY + 2, 0xFFFFFFFF);
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.click_item").getString(), 
                       textX, listStartY, 0xFFAAAAAA, false);
        
        // Render item list
        int itemListY = listStartY + 16;
        // Rows that fit between the list top and 8 px above the bottom; with height 200 that is
        // (200 - 58 - 8) / 18 = 7 rows.
        int maxVisibleItems = (height - (itemListY - y) - 8) / ITEM_HEIGHT;
        // The list can shrink under a scrolled view (withdraws, listings), so the offset is kept within it
        scrollOffset = Math.max(0, Math.min(scrollOffset, items.size() - maxVisibleItems));
        
        // Screen row i shows entry i + scrollOffset; with 10 items, 7 rows and offset 3 the rows
        // show entries 3 to 9.
        for (int i = 0; i < Math.min(items.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= items.size()) break;
            
            InventoryItem item = items.get(displayIndex);
            int itemY = itemListY + i * ITEM_HEIGHT;
            renderItemRow(gfx, item, itemY, mouseX, mouseY);
        }
        
        // Scroll indicator if needed
        if (items.size() > maxVisibleItems) {
            // Reached only when items outnumber rows, which keeps the divisor in
            // renderScrollIndicator above zero.
            renderScrollIndicator(gfx, items.size(), maxVisibleItems, itemListY);
        }
    }
    
    /**
     * Draws one row and registers its two hit boxes: a 14x14 withdraw box at the left edge and a
     * 40x16 List box at the right, with the icon at x + 22 and the text at x + 46 between them.
     */
    private void renderItemRow(GuiGraphics gfx, InventoryItem invItem, int itemY, int mouseX, int mouseY) {
        ItemStack item = invItem.stack;
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                           mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;
        
        // Hover highlight
        if (isHovered) {
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }
        
        // Draw small X button for withdraw on the left
        int xButtonX = x + 4;
        int xButtonY = itemY + 2;
        int xButtonW = 14;
        int xButtonH = 14;
        boolean xButtonHovered = mouseX >= xButtonX && mouseX < xButtonX + xButtonW &&
                                 mouseY >= xButtonY && mouseY < xButtonY + xButtonH;
        int xButtonBg = xButtonHovered ? 0xFFCC0000 : 0xFF660000;  // Red for withdraw
        gfx.m_280509_(xButtonX, xButtonY, xButtonX + xButtonW, xButtonY + xButtonH, xButtonBg);
        gfx.m_280137_(font, "X", xButtonX + xButtonW / 2, xButtonY + 3, 0xFFFFFF);
        
        // Item icon
        int iconX = x + 22;  // Shifted right to make room for X button
        int iconY = itemY + 1;
        gfx.m_280480_(item, iconX, iconY);
        
        // Item info text
        int textX = x + TEXT_LEFT_OFFSET + 18;  // Adjusted to account for X button
        // Centres a line of f_92710_ height in the 18 px row; the name is drawn 4 px above that
        // point and the count 6 px below.
        int textY = itemY + (ITEM_HEIGHT - font.f_92710_) / 2;
        
        // Build item name with enchantment/attribute info
        String displayName = ItemDisplayUtil.getDisplayName(item).getString();
        // Only the first modifier line is appended after a gray formatting code, so further lines
        // don't reach the row.
        List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(item, 1);
        if (!modifierComponentLines.isEmpty()) {
            // Append the first modifier line
            String modifierText = modifierComponentLines.get(0).getString();
            displayName = displayName + " " + ChatFormatting.GRAY + modifierText;
        }
        String countText = "x" + item.m_41613_();
        
        // Calculate max width to leave space for button
        int maxNameWidth = x + width - textX - 50;
        // Width left for the name is width - 46 - 50; a tab 300 wide leaves 204 px before
        // truncation.
        TextRenderHelper.drawTruncated(gfx, font, displayName, textX, textY - 4, 
                                      maxNameWidth, 0xFFFFFFFF, false);
        gfx.m_280056_(font, countText, textX, textY + 6, 0xFFE6E6E6, false);
        
        // List button with border
        int listBtnW = 40;
        int listBtnX = x + width - listBtnW - ROW_PADDING;
        int listBtnY = itemY + 1;
        int listBtnH = 16;
        boolean listBtnHovered = mouseX >= listBtnX && mouseX < listBtnX + listBtnW &&
                                mouseY >= listBtnY && mouseY < listBtnY + listBtnH;
        
        int listBtnBg = listBtnHovered ? 0xFF5A9DFF : 0xFF3C82FF;
        int listBtnBorder = 0xFF404552;
        
        // Draw button with border
        gfx.m_280509_(listBtnX, listBtnY, listBtnX + listBtnW, listBtnY + listBtnH, listBtnBg);
        gfx.m_280509_(listBtnX, listBtnY, listBtnX + listBtnW, listBtnY + 1, listBtnBorder); // Top
        gfx.m_280509_(listBtnX, listBtnY + listBtnH - 1, listBtnX + listBtnW, listBtnY + listBtnH, listBtnBorder); // Bottom
        gfx.m_280509_(listBtnX, listBtnY, listBtnX + 1, listBtnY + listBtnH, listBtnBorder); // Left
        gfx.m_280509_(listBtnX + listBtnW - 1, listBtnY, listBtnX + listBtnW, listBtnY + listBtnH, listBtnBorder); // Right
        
        gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.create.list_btn").getString(), 
                              listBtnX + listBtnW / 2, listBtnY + 4, 0xFFFFFFFF);
        
        // Add both buttons to clickable list
        clickableButtons.add(new ClickableButton(xButtonX, xButtonY, xButtonW, xButtonH, invItem, "withdraw"));
        // Both boxes are added for each drawn row; handleButtonClicks acts on the first box in the
        // list that contains the click.
        clickableButtons.add(new ClickableButton(listBtnX, listBtnY, listBtnW, listBtnH, invItem, "list"));
        
        // Tooltip on hover (but not over the list button)
        if (isHovered && mouseX < listBtnX) {
            // Suppressed over the List button and to its right so the tooltip does not cover the
            // button.
            gfx.m_280153_(font, item, mouseX + 10, mouseY + 10);
        }
    }
    
    /**
     * Routing order matters: an open deposit popup takes every click, then an open stall popup,
     * then the Deposit Items and stall buttons while no dialog is open, and last the row buttons
     * or the dialog.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle deposit popup clicks
        if (showDepositPopup) {
            // The cast truncates fractional coordinates before the popup's integer hit tests.
            return handleDepositPopupClick((int)mouseX, (int)mouseY);
        }
        
        // Handle stall popup clicks first (if visible)
        if (showStallPopup && stallPopup != null) {
            return stallPopup.mouseClicked(mouseX, mouseY, button);
        }
        
        // Must equal listStartY in renderItemList so this hit box lines up with the drawn Deposit
        // Items button.
        int listStartY = y + 14 + getOpenStallButtonHeight() + 6;
        
        // Check Deposit Items button click
        int depositBtnW = 70;
        int depositBtnH = 12;
        int depositBtnX = x + width - depositBtnW - ROW_PADDING;
        int depositBtnY = listStartY - 12;
        // The dialog covers this area while open, so the guard keeps a hidden button from
        // reacting.
        if (!showOrderDialog && mouseX >= depositBtnX && mouseX < depositBtnX + depositBtnW &&
            mouseY >= depositBtnY && mouseY < depositBtnY + depositBtnH) {
            showDepositPopup = true;
            depositPopupScroll = 0;
            return true;
        }
        
        // Check if Open Stall button was clicked
        int stallButtonX = x + 6;
        int stallButtonY = getOpenStallButtonY();
        int stallButtonW = width - 12;
        int stallButtonH = OPEN_STALL_BUTTON_HEIGHT;
        
        if (!showOrderDialog && mouseX >= stallButtonX && mouseX < stallButtonX + stallButtonW &&
            mouseY >= stallButtonY && mouseY < stallButtonY + stallButtonH) {
            openStallPopup();
            return true;
        }
        
        return handleButtonClicks(mouseX, mouseY, button);
    }
    
    /**
     * Sends the click to the order dialog when it is open; otherwise acts on the first recorded
     * row box containing it, and returns false when none does.
     */
    private boolean handleButtonClicks(double mouseX, double mouseY, int button) {
        LOGGER.debug("[CreateOrder] handleButtonClicks - checking {} registered buttons", clickableButtons.size());
        
        // If dialog is already open, handle dialog clicks instead
        if (showOrderDialog) {
            LOGGER.debug("Dialog already open, handling dialog click");
            return handleOrderDialogClick(mouseX, mouseY, button);
        }
        
        // Find the clicked button
        for (ClickableButton btn : clickableButtons) {
            if (btn.contains(mouseX, mouseY)) {
                InventoryItem invItem = btn.item;
                ItemStack item = invItem.stack;
                
                // Actions are compared with equals, so these literals must match the ones used
                // when the boxes are registered in renderItemRow.
                if ("withdraw".equals(btn.action)) {
                    // Withdraw the item back to player inventory
                    String itemId = "minecraft:air";
                    // Falls back to "minecraft:air" when the holder lookup returns null; the ID is
                    // only logged, since the packet carries the slot index.
                    if (item.m_41720_().m_204114_().m_205785_() != null) {
                        itemId = item.m_41720_().m_204114_().m_205785_().m_135782_().toString();
                    }
                    LOGGER.debug("Withdraw button clicked for item {} in slot {}", itemId, invItem.slotIndex);
                    // Sends the slot and the stack's m_41613_ value, then clears the cache and
                    // request state so the next frame asks for the updated inventory.
                    NetworkHandler.sendToServer(new WithdrawMarketSlotC2S(invItem.slotIndex, item.m_41613_()));
                    cachedDepositedItems.clear();
                    hasRequestedInventory = false;
                    lastInventoryRequestTime = 0;
                    return true;
                } else if ("list".equals(btn.action)) {
                    // List for sale - open order dialog
                    LOGGER.debug("[CreateOrder] List button clicked for: {} at slot {} (via button tracking)", 
                        item.m_41611_().getString(), invItem.slotIndex);
                    // The selection is taken from the drawn row, so the dialog keeps this snapshot
                    // even if the cache changes afterwards.
                    selectedItem = item.m_41777_();
                    selectedSlotIndex = invItem.slotIndex;
                    // This registry key string is what CreateSellOrderC2S sends; createSellOrder
                    // refuses to send while it is empty.
                    selectedItemId = BuiltInRegistries.f_257033_.m_7981_(item.m_41720_()).toString();
                    // The same key is used to request and later read ClientSoldStatsCache, so the
                    // average shown belongs to this base identity.
                    selectedItemIdentityKey = ItemStackIdentity.getBaseIdentityKey(item);
                    LOGGER.debug("[CreateOrder] Selected item ID: {} from slot {}", selectedItemId, selectedSlotIndex);
                    
                    // Request sold stats for this item
                    ClientSoldStatsCache.requestIfNeeded(selectedItemIdentityKey);
                    
                    // Each List click starts from quantity 1 and price 1 with focus in the
                    // quantity field.
                    quantityInput = "1";
                    priceInput = "1"; // Start with 1 credit default price
                    focusedField = "quantity";
                    showOrderDialog = true;
                    return true;
                }
            }
        }
        
        return false;
    }
    
    private String getEnhancedDisplayName(ItemStack stack) {
        String baseName = stack.m_41611_().getString();
        StringBuilder nameBuilder = new StringBuilder(baseName);
        
        // Check if item is enchanted using the enchantment helper
        Map<Enchantment, Integer> enchantments = EnchantmentHelper.m_44831_(stack);
        if (!enchantments.isEmpty()) {
            // Get the first enchantment for display purposes
            enchantments.entrySet().stream().findFirst().ifPresent(entry -> {
                String enchName = "Enchanted"; // Simplified - could get actual enchantment name
                int level = entry.getValue();
                nameBuilder.append(" [").append(enchName);
                if (level > 1) {
                    nameBuilder.append(" ").append(level);
                }
                nameBuilder.append("]");
            });
        }
        
        return nameBuilder.toString();
    }
    
    private String createItemDisplayKey(ItemStack stack) {
        // Create a unique key for items with same base but different data
        StringBuilder key = new StringBuilder();
        key.append(stack.m_41720_().m_204114_().m_205785_().m_135782_().toString());
        
        if (stack.m_41782_()) {
            // Include NBT hash to differentiate
            String tagString = stack.m_41783_().toString();
            key.append("#").append(Integer.toHexString(tagString.hashCode()));
        }
        
        return key.toString();
    }
    
    /**
     * Draws a 240x190 dialog centred in the tab over a dimmed backdrop. Rows from the top: title,
     * item preview, quantity with Max, price with -10% and +10%, market activity at +106, sold
     * stats at +120, total at +136, Cancel and Create at +152. Each offset from dialogX and
     * dialogY is repeated in handleOrderDialogClick, so both must change together.
     */
    private void renderOrderDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Dialog background
        int dialogW = 240;
        int dialogH = 190;
        int dialogX = x + (width - dialogW) / 2;
        // Example: a tab 300 wide and 220 high places the dialog at x + 30, y + 15.
        int dialogY = y + (height - dialogH) / 2;
        
        // Semi-transparent overlay
        gfx.m_280509_(x, y, x + width, y + height, 0x80000000);
        
        // Dialog box
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2A2F38);
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFF404552);
        gfx.m_280509_(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFF404552);
        gfx.m_280509_(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFF404552);
        gfx.m_280509_(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF404552);
        
        // Title
        gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.create.title").getString(), 
                              dialogX + dialogW / 2, dialogY + 8, 0xFFFFFFFF);
        
        // Item preview
        gfx.m_280480_(selectedItem, dialogX + 10, dialogY + 25);
        String itemName = selectedItem.m_41611_().getString();
        // Names longer than 24 characters are cut to 21 plus "...", which is again 24 characters.
        if (itemName.length() > 24) {
            itemName = itemName.substring(0, 21) + "...";
        }
        gfx.m_280056_(font, itemName, dialogX + 30, dialogY + 28, 0xFFFFFFFF, false);
        
        // Quantity input
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.quantity").getString(), dialogX + 10, dialogY + 50, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 45, 60, 16, quantityInput, mouseX, mouseY);
        
        // Max button
        int maxQuantity = selectedItem.m_41613_();
        // The shown maximum is the stack's m_41613_ value, forced to 1 when m_41741_ is 1; the Max
        // button click repeats this rule.
        if (selectedItem.m_41741_() == 1) {
            maxQuantity = 1;  // Non-stackable items
        }
        renderSmallButton(gfx, "Max", dialogX + 164, dialogY + 46, 26, 14, mouseX, mouseY);
        
        // Max quantity display
        gfx.m_280056_(font, "/ " + maxQuantity, dialogX + 194, dialogY + 50, 0xFF00FF00, false);
        
        // Price input
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.price_each").getString(), dialogX + 10, dialogY + 75, 0xFFE6E6E6, false);
        renderInputField(gfx, dialogX + 100, dialogY + 70, 60, 16, priceInput, mouseX, mouseY);
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.credits").getString(), dialogX + 165, dialogY + 75, 0xFFAAAAAA, false);
        
        // Price quick adjust buttons
        int quickActionY = dialogY + 90;
        renderPriceQuickActions(gfx, dialogX + 100, quickActionY, mouseX, mouseY);
        
        // Market Activity Display
        MarketActivityInfo activityInfo = getMarketActivity();
        // Shown only when getMarketActivity found at least one open order for this item's key.
        if (activityInfo.hasData) {
            String activityText = "Market: " + activityInfo.sellerCount + " seller" + 
                (activityInfo.sellerCount != 1 ? "s" : "") + ", avg " + activityInfo.avgPrice + " cr";
            gfx.m_280056_(font, activityText, dialogX + 10, dialogY + 106, 0xFF88A0B8, false);
        }
        
        // Sold Stats Display (7-day average)
        int soldStatsY = dialogY + 120;
        // Reads ClientSoldStatsCache on every frame, so the row changes as soon as the cache holds
        // stats for selectedItemIdentityKey.
        renderSoldStatsSection(gfx, dialogX, soldStatsY, mouseX, mouseY);
        
        // Total price display
        try {
            // Empty inputs count as 0 here, so a blank field previews a total of 0 rather than the
            // invalid message; qty * price is computed as a long, and 999 * 9999999999 still fits.
            int qty = Integer.parseInt(quantityInput.isEmpty() ? "0" : quantityInput);
            long price = Long.parseLong(priceInput.isEmpty() ? "0" : priceInput);
            long total = qty * price;
            gfx.m_280056_(font, Component.m_237110_("gui.swells_marketplace.create.total", total).getString(), dialogX + 10, dialogY + 136, 0xFF4CAF50, false);
        } catch (NumberFormatException e) {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.create.total_invalid").getString(), dialogX + 10, dialogY + 136, 0xFFF44336, false);
        }
        
        // Cancel and Create buttons
        renderDialogButton(gfx, Component.m_237115_("gui.swells_marketplace.my_orders.cancel").getString(), dialogX + 10, dialogY + 152, 70, 20, mouseX, mouseY);
        renderDialogButton(gfx, Component.m_237115_("gui.swells_marketplace.create.submit").getString(), dialogX + 160, dialogY + 152, 70, 20, mouseX, mouseY);
    }
    
    /**
     * The x and y parameters hide the tab's own fields, so coordinates here are absolute; text is
     * drawn 2 px in and 4 px down with no clipping.
     */
    private void renderInputField(GuiGraphics gfx, int x, int y, int w, int h, String text, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        gfx.m_280509_(x, y, x + w, y + h, 0xFF1A1F26);
        int borderColor = hovered ? 0xFF5A9DFF : 0xFF404552;
        gfx.m_280509_(x, y, x + w, y + 1, borderColor);
        gfx.m_280509_(x, y + h - 1, x + w, y + h, borderColor);
        gfx.m_280509_(x, y, x + 1, y + h, borderColor);
        gfx.m_280509_(x + w - 1, y, x + w, y + h, borderColor);
        gfx.m_280056_(font, text, x + 2, y + 4, 0xFFFFFFFF, false);
    }
    
    /**
     * Same border scheme as renderInputField; text is centred on x + w / 2 and drawn 6 px down,
     * which suits the 20 px Cancel and Create buttons.
     */
    private void renderDialogButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hovered ? 0xFF5A9DFF : 0xFF3C82FF;
        gfx.m_280509_(x, y, x + w, y + h, bg);
        gfx.m_280509_(x, y, x + w, y + 1, 0xFF404552);  // Border
        gfx.m_280509_(x, y + h - 1, x + w, y + h, 0xFF404552);  // Border
        gfx.m_280509_(x, y, x + 1, y + h, 0xFF404552);  // Border
        gfx.m_280509_(x + w - 1, y, x + w, y + h, 0xFF404552);  // Border
        gfx.m_280137_(font, text, x + w / 2, y + 6, 0xFFFFFFFF);
    }
    
    /**
     * Four outcomes: no key draws nothing; no cached stats shows "No data" when the cache marks
     * the key empty and "Loading..." otherwise; stats without data show "No data"; otherwise the
     * average is drawn with a 50x12 Use Avg button at dialogX + 140.
     */
    private void renderSoldStatsSection(GuiGraphics gfx, int dialogX, int y, int mouseX, int mouseY) {
        if (selectedItemIdentityKey == null || selectedItemIdentityKey.isEmpty()) {
            return;
        }
        
        ClientSoldStatsCache.CachedSoldStats stats = ClientSoldStatsCache.get(selectedItemIdentityKey);
        
        if (stats == null) {
            // Check if we've already cached empty and show "No data"
            if (ClientSoldStatsCache.isCachedEmpty(selectedItemIdentityKey)) {
                gfx.m_280056_(font, "7d Avg: No data", dialogX + 10, y, 0xFF666666, false);
            } else {
                // Still loading
                gfx.m_280056_(font, "7d Avg: Loading...", dialogX + 10, y, 0xFF888888, false);
            }
            return;
        }
        
        if (!stats.hasData()) {
            gfx.m_280056_(font, "7d Avg: No data", dialogX + 10, y, 0xFF666666, false);
            return;
        }
        
        long avgPrice = stats.getAvgSoldUnitPrice();
        String avgText = "7d Avg: " + avgPrice + " cr (base item)";
        gfx.m_280056_(font, avgText, dialogX + 10, y, 0xFF7EB8DA, false);
        
        // "Use Avg" button
        int btnX = dialogX + 140;
        int btnW = 50;
        int btnH = 12;
        boolean hovered = mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y && mouseY < y + btnH;
        int btnBg = hovered ? 0xFF3A6B8C : 0xFF2A4A5C;
        // Drawn from y - 1 to y + 11 to sit around the text line; handleUseAvgButtonClick tests
        // the same span.
        gfx.m_280509_(btnX, y - 1, btnX + btnW, y + btnH - 1, btnBg);
        gfx.m_280509_(btnX, y - 1, btnX + btnW, y, 0xFF4A7B9C);
        gfx.m_280509_(btnX, y + btnH - 2, btnX + btnW, y + btnH - 1, 0xFF1A3A4C);
        gfx.m_280137_(font, "Use Avg", btnX + btnW / 2, y + 1, hovered ? 0xFFFFFFFF : 0xFFCCDDEE);
    }
    
    /**
     * Accepts a click only under the same conditions that make renderSoldStatsSection draw the
     * button, so an undrawn button never fires; on a hit the average replaces priceInput as a
     * plain number.
     */
    private boolean handleUseAvgButtonClick(int dialogX, int dialogY, double mouseX, double mouseY) {
        if (selectedItemIdentityKey == null || selectedItemIdentityKey.isEmpty()) {
            return false;
        }
        
        ClientSoldStatsCache.CachedSoldStats stats = ClientSoldStatsCache.get(selectedItemIdentityKey);
        if (stats == null || !stats.hasData()) {
            return false;
        }
        
        // Sold stats row position - matches renderSoldStatsSection at dialogY + 120
        int y = dialogY + 120;
        int btnX = dialogX + 140;
        int btnW = 50;
        int btnH = 12;
        
        // Check if "Use Avg" button is clicked
        if (mouseX >= btnX && mouseX < btnX + btnW && mouseY >= y - 1 && mouseY < y + btnH - 1) {
            long avgPrice = stats.getAvgSoldUnitPrice();
            priceInput = String.valueOf(avgPrice);
            LOGGER.debug("Use Avg clicked - set price to {}", avgPrice);
            return true;
        }
        
        return false;
    }
    
    /**
     * Tests controls in a fixed order and stops at the first hit; a click on none of them clears
     * focus and returns false.
     */
    private boolean handleOrderDialogClick(double mouseX, double mouseY, int button) {
        int dialogW = 240;
        int dialogH = 190;
        int dialogX = x + (width - dialogW) / 2;
        // Same centring as renderOrderDialog; a size change there must be made here too.
        int dialogY = y + (height - dialogH) / 2;
        
        // Check input field clicks
        int qtyFieldX = dialogX + 100;
        int qtyFieldY = dialogY + 45;
        int fieldW = 60;
        int fieldH = 16;
        
        // Clicking a field only moves focus; characters then reach that field through charTyped.
        if (mouseX >= qtyFieldX && mouseX < qtyFieldX + fieldW &&
            mouseY >= qtyFieldY && mouseY < qtyFieldY + fieldH) {
            focusedField = "quantity";
            return true;
        }
        
        // Check Max button click
        int maxBtnX = dialogX + 164;
        int maxBtnY = dialogY + 46;
        int maxBtnW = 26;
        int maxBtnH = 14;
        // Max fills in the count shown in the dialog; createSellOrder then applies its own cap of
        // 99.
        if (mouseX >= maxBtnX && mouseX < maxBtnX + maxBtnW &&
            mouseY >= maxBtnY && mouseY < maxBtnY + maxBtnH) {
            // Calculate max quantity
            int maxQuantity = selectedItem.m_41613_();
            if (selectedItem.m_41741_() == 1) {
                maxQuantity = 1;
            }
            quantityInput = String.valueOf(maxQuantity);
            LOGGER.debug("[Max] Quantity set to {}", maxQuantity);
            return true;
        }
        
        // Check price field
        int priceFieldX = dialogX + 100;
        int priceFieldY = dialogY + 70;
        if (mouseX >= priceFieldX && mouseX < priceFieldX + fieldW &&
            mouseY >= priceFieldY && mouseY < priceFieldY + fieldH) {
            focusedField = "price";
            return true;
        }
        
        // Check price adjust buttons
        int quickActionY = dialogY + 90;
        int quickActionX = dialogX + 100;
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;
        
        // -10% button
        if (mouseX >= quickActionX && mouseX < quickActionX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            // Multiplies by 0.9 and truncates, never going below 1: 15 becomes 13, and 1 becomes 0
            // and is raised to 1. A blank or unparsable price resets to 1.
            try {
                long currentPrice = Long.parseLong(priceInput);
                long newPrice = Math.max(1L, (long)(currentPrice * 0.9));
                priceInput = String.valueOf(newPrice);
                LOGGER.debug("[-10%] Price adjusted from {} to {}", currentPrice, newPrice);
            } catch (NumberFormatException e) {
                priceInput = "1";
                LOGGER.debug("[-10%] Invalid price, reset to 1");
            }
            return true;
        }
        
        // +10% button
        int plusBtnX = quickActionX + buttonW + spacing;
        if (mouseX >= plusBtnX && mouseX < plusBtnX + buttonW &&
            mouseY >= quickActionY && mouseY < quickActionY + buttonH) {
            // Multiplies by 1.1 and truncates: 20 becomes 22, while a price under 10 stays where
            // it is, since 9 gives 9.9 and then 9.
            try {
                long currentPrice = Long.parseLong(priceInput);
                long newPrice = Math.max(1L, (long)(currentPrice * 1.1));
                priceInput = String.valueOf(newPrice);
                LOGGER.debug("[+10%] Price adjusted from {} to {}", currentPrice, newPrice);
            } catch (NumberFormatException e) {
                priceInput = "1";
                LOGGER.debug("[+10%] Invalid price, reset to 1");
            }
            return true;
        }
        
        // Check "Use Avg" button click (from sold stats section)
        if (handleUseAvgButtonClick(dialogX, dialogY, mouseX, mouseY)) {
            return true;
        }
        
        // Check cancel button
        int cancelBtnX = dialogX + 10;
        int cancelBtnY = dialogY + 152;
        int btnW = 70;
        int btnH = 20;
        if (mouseX >= cancelBtnX && mouseX < cancelBtnX + btnW &&
            mouseY >= cancelBtnY && mouseY < cancelBtnY + btnH) {
            LOGGER.debug("Cancel button clicked");
            // Clearing the selection makes renderNormalContent stop drawing the dialog; the typed
            // inputs stay as they are until the next List click resets them.
            showOrderDialog = false;
            selectedItem = ItemStack.f_41583_;
            selectedSlotIndex = -1;
            focusedField = "";
            return true;
        }
        
        // Check create button
        int createBtnX = dialogX + 160;
        int createBtnY = dialogY + 152;
        if (mouseX >= createBtnX && mouseX < createBtnX + btnW &&
            mouseY >= createBtnY && mouseY < createBtnY + btnH) {
            LOGGER.debug("Create Order button clicked, selectedSlotIndex={}", selectedSlotIndex);
            // The dialog closes after the call whichever way createSellOrder returned, so a
            // validation message appears with the list already back in view.
            createSellOrder();
            showOrderDialog = false;
            selectedItem = ItemStack.f_41583_;
            selectedSlotIndex = -1;
            return true;
        }
        
        // A click anywhere else in the dialog, empty space included, drops focus so typing is
        // ignored until a field is clicked.
        focusedField = "";
        return false;
    }
    
    /**
     * Checks in order: non-empty inputs, numeric parse, quantity range, positive price, then a
     * selected item with a saved ID. The first failure shows a red message through m_5661_ and
     * returns without resetting any state.
     */
    private void createSellOrder() {
        LOGGER.debug("createSellOrder() called - selectedItem={} selectedSlotIndex={}", selectedItem.m_41611_(), selectedSlotIndex);
        
        if (quantityInput.isEmpty() || priceInput.isEmpty()) {
            LOGGER.debug("Empty input validation failed");
            if (player instanceof LocalPlayer lp) {
                lp.m_5661_(Component.m_237115_("gui.swells_marketplace.create.enter_quantity_price").m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        
        try {
            int qty = Integer.parseInt(quantityInput);
            long price = Long.parseLong(priceInput);
            LOGGER.debug("Parsed qty={} price={}", qty, price);
            
            // Validate against max quantity
            int maxQuantity = Math.min(99, selectedItem.m_41613_());
            // The cap is the smaller of 99 and the stack count, or 1 when m_41741_ is 1: a count
            // of 64 allows 1 to 64, and a count of 150 allows 1 to 99.
            if (selectedItem.m_41741_() == 1) {
                maxQuantity = 1;
            }
            
            // Validate quantity
            if (qty <= 0 || qty > maxQuantity) {
                LOGGER.debug("Invalid quantity validation failed: qty={} maxQuantity={}", qty, maxQuantity);
                if (player instanceof LocalPlayer lp) {
                    lp.m_5661_(Component.m_237110_("gui.swells_marketplace.create.invalid_quantity_max", maxQuantity).m_130940_(ChatFormatting.RED), true);
                }
                return;
            }
            
            // Validate price
            if (price <= 0) {
                LOGGER.debug("Invalid price validation failed");
                if (player instanceof LocalPlayer lp) {
                    lp.m_5661_(Component.m_237115_("gui.swells_marketplace.create.price_must_be_positive").m_130940_(ChatFormatting.RED), true);
                }
                return;
            }
            
            // Use item ID that was saved when user selected the item
            if (selectedItem.m_41619_() || selectedItemId.isEmpty()) {
                LOGGER.debug("selectedItemId check failed - itemId='{}' item.isEmpty={}", selectedItemId, selectedItem.m_41619_());
                if (player instanceof LocalPlayer lp) {
                    lp.m_5661_(Component.m_237115_("gui.swells_marketplace.create.invalid_item_selection").m_130940_(ChatFormatting.RED), true);
                }
                return;
            }
            
            LOGGER.debug("[CreateOrder] Sending CreateSellOrderC2S packet - itemId={}, slot={}, qty={}, price={}", 
                selectedItemId, selectedSlotIndex, qty, price);
            
            // Send create order packet with captured item ID and slot index
            try {
                // Carries the ID and slot captured when the row was selected, not anything read
                // from the current cache.
                NetworkHandler.sendToServer(new CreateSellOrderC2S(selectedItemId, selectedSlotIndex, qty, price));
                LOGGER.debug("[CreateOrder] Packet sent successfully");
            } catch (Exception e) {
                // A send failure is only logged; the reset below still runs and the dialog closes.
                LOGGER.error("[CreateOrder] FAILED to send packet!", e);
            }
            
            // Forces a new inventory request and cache rebuild on the next frame, then puts the
            // dialog inputs back to their defaults.
            hasRequestedInventory = false;
            lastInventoryRequestTime = 0;
            cachedDepositedItems.clear();
            selectedItem = ItemStack.f_41583_;
            selectedSlotIndex = -1;
            selectedItemId = "";
            quantityInput = "1";
            priceInput = "1";
            focusedField = "";
            showOrderDialog = false;
        } catch (NumberFormatException e) {
            // Nothing is reset here, so the entered text stays for correction.
            if (player instanceof LocalPlayer lp) {
                lp.m_5661_(Component.m_237115_("gui.swells_marketplace.create.invalid_number_format").m_130940_(ChatFormatting.RED), true);
            }
        }
    }
    
    private void renderItemTooltip(GuiGraphics gfx, ItemStack item, int mouseX, int mouseY) {
        List<Component> tooltip = new ArrayList<>();
        tooltip.add(item.m_41611_());
        tooltip.add(Component.m_237110_("gui.swells_marketplace.create.item_count", item.m_41613_()));
        tooltip.add(Component.m_237115_("gui.swells_marketplace.create.click_to_list"));
        
        gfx.m_280245_(font, tooltip.stream().map(Component::m_7532_).toList(), mouseX, mouseY);
    }
    
    /**
     * An open stall popup receives every key; otherwise keys are handled only while the order
     * dialog is open, and anything not handled returns false.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Handle stall popup keyboard events
        if (showStallPopup && stallPopup != null) {
            return stallPopup.keyPressed(keyCode, scanCode, modifiers);
        }
        
        if (!showOrderDialog) return false;
        
        // Escape to close dialog
        if (keyCode == 256) { // GLFW_KEY_ESCAPE
            // Escape closes the dialog and puts both inputs back to "1".
            showOrderDialog = false;
            selectedItem = ItemStack.f_41583_;
            quantityInput = "1";
            priceInput = "1";
            focusedField = "";
            return true;
        }
        
        // Tab to switch between fields
        if (keyCode == 258) { // GLFW_KEY_TAB
            // Any focus other than "quantity", including none, moves to "quantity"; from
            // "quantity" it moves to "price".
            focusedField = focusedField.equals("quantity") ? "price" : "quantity";
            return true;
        }
        
        // Backspace
        if (keyCode == 259) { // GLFW_KEY_BACKSPACE
            // Backspace on an empty field falls through and returns false.
            if (focusedField.equals("quantity") && !quantityInput.isEmpty()) {
                quantityInput = quantityInput.substring(0, quantityInput.length() - 1);
                return true;
            } else if (focusedField.equals("price") && !priceInput.isEmpty()) {
                priceInput = priceInput.substring(0, priceInput.length() - 1);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Appends a digit to the focused field; the length limits keep quantity at most 999 and price
     * at most 9999999999.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Handle stall popup text input
        if (showStallPopup && stallPopup != null) {
            return stallPopup.charTyped(codePoint, modifiers);
        }
        
        if (!showOrderDialog || focusedField.isEmpty()) return false;
        
        // Only allow numbers
        if (focusedField.equals("quantity")) {
            if (Character.isDigit(codePoint) && quantityInput.length() < 3) {
                quantityInput += codePoint;
                return true;
            }
        } else if (focusedField.equals("price")) {
            if (Character.isDigit(codePoint) && priceInput.length() < 10) {
                priceInput += codePoint;
                return true;
            }
        }
        
        return false;
    }
    
    
    /**
     * Draws a 4 px track at the right edge and a 20 px thumb placed by scrollOffset / (totalItems
     * - visibleItems); with 10 items, 7 visible and offset 3 the ratio is 1 and the thumb sits at
     * the bottom of the track.
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        int scrollbarX = x + width - 8;
        int scrollbarH = height - (listStartY - y) - 8;
        gfx.m_280509_(scrollbarX, listStartY, scrollbarX + 4, listStartY + scrollbarH, 0xFF1A1F26);
        
        float scrollProgress = (float)scrollOffset / (totalItems - visibleItems);
        int thumbY = listStartY + (int)(scrollProgress * (scrollbarH - 20));
        gfx.m_280509_(scrollbarX, thumbY, scrollbarX + 4, thumbY + 20, 0xFF404552);
    }
    
    /**
     * Draws a 200x180 popup over a darker backdrop with a close box at the top right and a
     * 9-column grid of stacks from the first 36 slots of m_150109_. Stacks for which m_41619_
     * returns true are skipped, so cells are packed and don't follow slot numbers;
     * handleDepositPopupClick builds the same packed order to map a cell back to its slot.
     */
    private void renderDepositPopup(GuiGraphics gfx, int mouseX, int mouseY) {
        gfx.m_280509_(x, y, x + width, y + height, 0xC0000000);
        int popupW = 200, popupH = 180;
        int popupX = x + (width - popupW) / 2, popupY = y + (height - popupH) / 2;
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + popupH, 0xFF2A2F38);
        gfx.m_280509_(popupX, popupY, popupX + popupW, popupY + 1, 0xFF404552);
        gfx.m_280509_(popupX, popupY + popupH - 1, popupX + popupW, popupY + popupH, 0xFF404552);
        gfx.m_280509_(popupX, popupY, popupX + 1, popupY + popupH, 0xFF404552);
        gfx.m_280509_(popupX + popupW - 1, popupY, popupX + popupW, popupY + popupH, 0xFF404552);
        gfx.m_280137_(font, "Deposit Items to Market", popupX + popupW / 2, popupY + 8, 0xFFFFFFFF);
        gfx.m_280056_(font, "Click items to deposit", popupX + 8, popupY + 22, 0xFFAAAAAA, false);
        int closeBtnX = popupX + popupW - 18, closeBtnY = popupY + 4;
        boolean closeHovered = mouseX >= closeBtnX && mouseX < closeBtnX + 14 && mouseY >= closeBtnY && mouseY < closeBtnY + 14;
        gfx.m_280509_(closeBtnX, closeBtnY, closeBtnX + 14, closeBtnY + 14, closeHovered ? 0xFFAA3333 : 0xFF1A1F26);
        gfx.m_280137_(font, "X", closeBtnX + 7, closeBtnY + 3, 0xFFFFFFFF);
        List<ItemStack> playerItems = new ArrayList<>();
        for (int i = 0; i < 36; i++) { ItemStack stack = player.m_150109_().m_8020_(i); if (!stack.m_41619_()) playerItems.add(stack); }
        int gridX = popupX + 8, gridY = popupY + 38, gridW = popupW - 16, gridH = popupH - 50;
        gfx.m_280509_(gridX, gridY, gridX + gridW, gridY + gridH, 0xFF1A1F26);
        gfx.m_280509_(gridX, gridY, gridX + gridW, gridY + 1, 0xFF404552);
        gfx.m_280509_(gridX, gridY + gridH - 1, gridX + gridW, gridY + gridH, 0xFF404552);
        gfx.m_280509_(gridX, gridY, gridX + 1, gridY + gridH, 0xFF404552);
        gfx.m_280509_(gridX + gridW - 1, gridY, gridX + gridW, gridY + gridH, 0xFF404552);
        // The grid is 184x130, so (130 - 4) / 20 = 6 rows of 18 px cells with 2 px gaps fit, and
        // nine columns take 2 + 9 * 20 = 182 px.
        int padding = 2, slotSize = 18, slotsPerRow = 9, visibleRows = (gridH - 4) / (slotSize + padding);
        int totalRows = (int) Math.ceil((double) playerItems.size() / slotsPerRow);
        int slotY = gridY + 2;
        // Stops at the last row holding items; depositPopupScroll picks which packed row is drawn
        // first.
        for (int row = 0; row < Math.min(visibleRows, totalRows - depositPopupScroll); row++) {
            for (int col = 0; col < slotsPerRow; col++) {
                int idx = (row + depositPopupScroll) * slotsPerRow + col;
                if (idx >= playerItems.size()) break;
                int slotX = gridX + 2 + col * (slotSize + padding);
                boolean slotHovered = mouseX >= slotX && mouseX < slotX + slotSize && mouseY >= slotY && mouseY < slotY + slotSize;
                int slotBg = slotHovered ? 0x40FFFFFF : 0xFF22272E;
                gfx.m_280509_(slotX, slotY, slotX + slotSize, slotY + slotSize, slotBg);
                gfx.m_280509_(slotX, slotY, slotX + slotSize, slotY + 1, 0xFF404552);
                gfx.m_280509_(slotX, slotY + slotSize - 1, slotX + slotSize, slotY + slotSize, 0xFF404552);
                gfx.m_280509_(slotX, slotY, slotX + 1, slotY + slotSize, 0xFF404552);
                gfx.m_280509_(slotX + slotSize - 1, slotY, slotX + slotSize, slotY + slotSize, 0xFF404552);
                ItemStack stack = playerItems.get(idx);
                if (!stack.m_41619_()) {
                    gfx.m_280480_(stack, slotX + 1, slotY + 1);
                    if (stack.m_41613_() > 1) {
                        String count = String.valueOf(stack.m_41613_());
                        PoseStack pose = gfx.m_280168_();
                        // Push, translate by 200 on z, draw, pop: the translation applies only to
                        // the count text.
                        pose.m_85836_(); pose.m_252880_(0.0F, 0.0F, 200.0F);
                        gfx.m_280056_(font, count, slotX + slotSize - font.m_92895_(count) - 1, slotY + slotSize - 9, 0xFFFFFFFF, true);
                        pose.m_85849_();
                    }
                }
            }
            slotY += slotSize + padding;
        }
        if (totalRows > visibleRows) {
            int scrollBarX = gridX + gridW - 4, scrollH = gridH - 4;
            // Thumb height follows the visible share of rows but never drops below 10 px;
            // Math.max(1, ...) keeps the divisor positive.
            int thumbH = Math.max(10, scrollH * visibleRows / totalRows);
            int thumbY = gridY + 2 + (scrollH - thumbH) * depositPopupScroll / Math.max(1, totalRows - visibleRows);
            gfx.m_280509_(scrollBarX, gridY + 2, scrollBarX + 3, gridY + 2 + scrollH, 0x40FFFFFF);
            gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 3, thumbY + thumbH, 0x80FFFFFF);
        }
        if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
            // Integer division picks the cell; a pointer in the 2 px margin at the left or top
            // gives -1 / 20 = 0 in Java and lands in the first column or row.
            int col = (mouseX - gridX - 2) / (slotSize + padding), row = (mouseY - gridY - 2) / (slotSize + padding) + depositPopupScroll;
            int idx = row * slotsPerRow + col;
            // A pointer in the strip right of the ninth column yields col 9, which this check
            // rejects.
            if (col < slotsPerRow && idx >= 0 && idx < playerItems.size()) {
                ItemStack stack = playerItems.get(idx);
                if (!stack.m_41619_()) gfx.m_280153_(font, stack, mouseX, mouseY);
            }
        }
    }
    
    /**
     * The close box closes the popup; a grid click deposits the matching stack; any other click
     * inside the popup returns false; a click outside closes the popup and is consumed.
     */
    private boolean handleDepositPopupClick(int mx, int my) {
        int popupW = 200, popupH = 180;
        int popupX = x + (width - popupW) / 2, popupY = y + (height - popupH) / 2;
        int closeBtnX = popupX + popupW - 18, closeBtnY = popupY + 4;
        if (mx >= closeBtnX && mx < closeBtnX + 14 && my >= closeBtnY && my < closeBtnY + 14) {
            showDepositPopup = false;
            return true;
        }
        if (mx >= popupX && mx < popupX + popupW && my >= popupY && my < popupY + popupH) {
            int gridX = popupX + 8, gridY = popupY + 38, gridW = popupW - 16, gridH = popupH - 50;
            if (mx >= gridX && mx < gridX + gridW && my >= gridY && my < gridY + gridH) {
                int padding = 2, slotSize = 18, slotsPerRow = 9;
                int col = (mx - gridX - 2) / (slotSize + padding), row = (my - gridY - 2) / (slotSize + padding) + depositPopupScroll;
                int displayIdx = row * slotsPerRow + col;
                // Built the same way renderDepositPopup builds its list, so displayIdx picks the
                // stack drawn in that cell: with stacks only in slots 0, 3 and 7, index 2 maps to
                // slot 7.
                List<Integer> playerSlots = new ArrayList<>();
                for (int i = 0; i < 36; i++) {
                    if (!player.m_150109_().m_8020_(i).m_41619_()) playerSlots.add(i);
                }
                if (col < slotsPerRow && displayIdx >= 0 && displayIdx < playerSlots.size()) {
                    int actualSlot = playerSlots.get(displayIdx);
                    // Sends the real inventory slot, then resets the request state so the market
                    // list refreshes next frame; the popup stays open for further deposits.
                    NetworkHandler.sendToServer(new DepositPlayerSlotToMarketC2S(actualSlot));
                    hasRequestedInventory = false;
                    lastInventoryRequestTime = 0;
                    cachedDepositedItems.clear();
                    LOGGER.debug("[CreateOrder] Deposited item from slot {}", actualSlot);
                    return true;
                }
            }
            return false;
        }
        // Clicking the dimmed area outside the popup closes it and consumes the click so nothing
        // underneath reacts.
        showDepositPopup = false;
        return true;
    }
    
    /**
     * Width, height and spacing match the -10% and +10% hit tests in handleOrderDialogClick.
     */
    private void renderPriceQuickActions(GuiGraphics gfx, int startX, int startY, int mouseX, int mouseY) {
        int buttonW = 38;
        int buttonH = 14;
        int spacing = 2;
        renderSmallButton(gfx, "-10%", startX, startY, buttonW, buttonH, mouseX, mouseY);
        renderSmallButton(gfx, "+10%", startX + buttonW + spacing, startY, buttonW, buttonH, mouseX, mouseY);
    }
    
    /**
     * Unlike renderDialogButton it draws only a top border; text is centred from its measured
     * width.
     */
    private void renderSmallButton(GuiGraphics gfx, String text, int x, int y, int w, int h, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX < x + w && mouseY >= y && mouseY < y + h;
        int bg = hovered ? 0xFF4A5568 : 0xFF3A4452;
        gfx.m_280509_(x, y, x + w, y + h, bg);
        gfx.m_280509_(x, y, x + w, y + 1, 0xFF5A6578);
        int textWidth = font.m_92895_(text);
        gfx.m_280056_(font, text, x + (w - textWidth) / 2, y + 3, 0xFFCCCCCC, false);
    }
    
    private long getMarketPrice() {
        if (selectedItem.m_41619_()) return 10;
        String itemId = selectedItem.m_41720_().m_204114_().m_205785_().m_135782_().toString();
        long lowestPrice = Long.MAX_VALUE;
        boolean foundAny = false;
        try {
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.m_128728_(i);
                String orderItemId = orderNbt.m_128461_("itemId");
                if (orderItemId.equals(itemId)) {
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    long availableQty = quantity - filledQuantity;
                    if (availableQty > 0) {
                        long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                        if (pricePerUnit < lowestPrice) {
                            lowestPrice = pricePerUnit;
                            foundAny = true;
                        }
                    }
                }
            }
        } catch (Exception e) { LOGGER.warn("Failed to get market price: {}", e.getMessage()); }
        return foundAny ? lowestPrice : 10;
    }
    
    /**
     * The no-argument form means no matching open orders; only the two-argument form sets hasData.
     */
    private static class MarketActivityInfo {
        boolean hasData;
        int sellerCount;
        long avgPrice;
        MarketActivityInfo() { this.hasData = false; this.sellerCount = 0; this.avgPrice = 0; }
        MarketActivityInfo(int sellerCount, long avgPrice) { this.hasData = true; this.sellerCount = sellerCount; this.avgPrice = avgPrice; }
    }
    
    /**
     * Scans the browse cache for orders whose itemId equals the selected item's key and whose
     * quantity minus filledQuantity is above 0. sellerCount counts distinct playerUUID values, but
     * the average divides the summed pricePerUnit by orders, not sellers: seller A at 10 and 20
     * plus seller B at 31 gives 2 sellers and 61 / 3 = 20. Any exception is logged and yields the
     * empty result.
     */
    private MarketActivityInfo getMarketActivity() {
        if (selectedItem.m_41619_()) return new MarketActivityInfo();
        String itemId = selectedItem.m_41720_().m_204114_().m_205785_().m_135782_().toString();
        int sellerCount = 0;
        long totalPrice = 0;
        int orderCount = 0;
        try {
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            Set<UUID> uniqueSellers = new HashSet<>();
            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.m_128728_(i);
                String orderItemId = orderNbt.m_128461_("itemId");
                if (orderItemId.equals(itemId)) {
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    long availableQty = quantity - filledQuantity;
                    if (availableQty > 0) {
                        long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                        UUID sellerId = orderNbt.m_128342_("playerUUID");
                        uniqueSellers.add(sellerId);
                        totalPrice += pricePerUnit;
                        orderCount++;
                    }
                }
            }
            // A positive seller count implies at least one counted order, so the division below
            // has a non-zero divisor.
            sellerCount = uniqueSellers.size();
            // Average unit price over all open orders
            if (sellerCount > 0) { long avgPrice = totalPrice / orderCount; return new MarketActivityInfo(sellerCount, avgPrice); }
        } catch (Exception e) { LOGGER.warn("Failed to get market activity: {}", e.getMessage()); }
        return new MarketActivityInfo();
    }
    
    /**
     * While the deposit popup is open every scroll is consumed, moving the grid only when the
     * pointer is over it and rows overflow; otherwise the market list scrolls when items outnumber
     * rows. delta is truncated to int, so 1.0 moves one row and 0.5 moves none, and a positive
     * delta moves toward the top.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (showDepositPopup) {
            int popupW = 200, popupH = 180;
            int popupX = x + (width - popupW) / 2, popupY = y + (height - popupH) / 2;
            int gridX = popupX + 8, gridY = popupY + 38, gridW = popupW - 16, gridH = popupH - 50;
            if (mouseX >= gridX && mouseX < gridX + gridW && mouseY >= gridY && mouseY < gridY + gridH) {
                int padding = 2, slotSize = 18, slotsPerRow = 9, visibleRows = (gridH - 4) / (slotSize + padding);
                int itemCount = 0;
                for (int i = 0; i < 36; i++) { if (!player.m_150109_().m_8020_(i).m_41619_()) itemCount++; }
                int totalRows = (int) Math.ceil((double) itemCount / slotsPerRow);
                if (totalRows > visibleRows) {
                    // Clamped to 0..(totalRows - visibleRows) so the last page stays full.
                    depositPopupScroll = Math.max(0, Math.min(totalRows - visibleRows, depositPopupScroll - (int) delta));
                    return true;
                }
            }
            return true;
        }
        // Reads the attachment directly rather than the cache; renderItemList clamps scrollOffset
        // again against the cache on the next frame.
        List<InventoryItem> items = getDepositedItems();
        // Same visible row count as renderItemList
        int itemListY = y + 14 + getOpenStallButtonHeight() + 6 + 16;
        int maxVisibleItems = (height - (itemListY - y) - 8) / ITEM_HEIGHT;
        if (items.size() > maxVisibleItems) {
            // Example: 10 items with 7 visible rows allow offsets 0 to 3.
            scrollOffset = Math.max(0, Math.min(items.size() - maxVisibleItems, scrollOffset - (int)delta));
            return true;
        }
        return false;
    }
    
    /**
     * Open the stall management popup
     */
    private void openStallPopup() {
        // Check if player already has a stall - if so, edit it
        boolean hasStall = SyncOwnStallS2C.ClientOwnStallCache.hasStall();
        
        // Edit mode receives the current style and name plus onStallClosed, so closing a stall is
        // offered only through that constructor; a new stall gets only confirm and cancel.
        if (hasStall) {
            // Get current stall info and open in edit mode
            StallStyle currentStyle = SyncOwnStallS2C.ClientOwnStallCache.getStallStyle();
            String currentName = SyncOwnStallS2C.ClientOwnStallCache.getStallName();
            LOGGER.debug("[CreateOrder] Opening stall popup for editing - current: '{}', style: {}", currentName, currentStyle.getDisplayName());
            stallPopup = new OpenStallPopup(
                font,
                this::onStallConfirmed,
                this::onStallCancelled,
                this::onStallClosed,
                currentStyle,
                currentName,
                true  // isEditMode
            );
        } else {
            LOGGER.debug("[CreateOrder] Opening stall popup for new stall");
            stallPopup = new OpenStallPopup(
                font,
                this::onStallConfirmed,
                this::onStallCancelled
            );
        }
        // Set screen size
        Minecraft mc = Minecraft.m_91087_();
        // Sized from mc.m_91268_() when created; setScreenSize forwards later size changes.
        stallPopup.setScreenSize(mc.m_91268_().m_85445_(), mc.m_91268_().m_85446_());
        showStallPopup = true;
    }
    
    /**
     * Called when user confirms closing their stall from the popup
     */
    private void onStallClosed() {
        LOGGER.debug("[CreateOrder] Stall close requested");
        // Sends the close request and drops the popup at once; the message is shown without
        // waiting for any reply.
        NetworkHandler.sendToServer(new CloseStallC2S());
        showStallPopup = false;
        stallPopup = null;
        if (player instanceof LocalPlayer lp) {
            lp.m_5661_(Component.m_237113_("Stall closed!").m_130940_(ChatFormatting.YELLOW), true);
        }
    }
    
    /**
     * Called when user confirms stall creation from the popup
     */
    private void onStallConfirmed(StallStyle style, String stallName) {
        // Check if we're editing an existing stall
        boolean wasEditing = SyncOwnStallS2C.ClientOwnStallCache.hasStall();
        // wasEditing is read from the cache before the packet goes out, so the message says
        // "updated" or "created" by the state at confirm time; both cases send the same
        // CreateStallC2S.
        LOGGER.debug("[CreateOrder] Stall confirmed - Style: {}, Name: {}, wasEditing: {}", style.getDisplayName(), stallName, wasEditing);
        
        // Send the stall creation packet to server
        NetworkHandler.sendToServer(new CreateStallC2S(style, stallName));
        
        // Close the popup
        showStallPopup = false;
        stallPopup = null;
        
        // Show success message
        if (player instanceof LocalPlayer lp) {
            String action = wasEditing ? "updated" : "created";
            lp.m_5661_(
                Component.m_237113_("Stall '" + stallName + "' " + action + "!").m_130940_(ChatFormatting.GREEN),
                false
            );
        }
    }
    
    /**
     * Called when user cancels stall creation
     */
    private void onStallCancelled() {
        LOGGER.debug("[CreateOrder] Stall popup cancelled");
        // Clearing both the flag and the reference returns all input routing to the tab.
        showStallPopup = false;
        stallPopup = null;
    }
    
    /**
     * Set screen size for the stall popup
     */
    public void setScreenSize(int screenWidth, int screenHeight) {
        // Ignored when no popup exists; openStallPopup sets the size itself whenever it builds
        // one.
        if (stallPopup != null) {
            stallPopup.setScreenSize(screenWidth, screenHeight);
        }
    }
}
