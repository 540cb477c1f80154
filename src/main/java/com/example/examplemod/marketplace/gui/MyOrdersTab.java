/*
 * Draws and handles input for a marketplace tab that lists the local player's own sell orders,
 * read from the cache in SyncMyOrdersS2C.ClientMyOrdersCache. The first render after construction,
 * tab activation or a confirmed unlist sends one RequestMyOrdersC2S. Every render then groups the
 * cached order tags by item, unit price and original quantity into ConsolidatedOrder rows, in
 * first-seen order. mouseScrolled and mouseClicked rebuild the same grouping from the cache, so
 * their row positions match what was drawn as long as the cache has not changed in between. A
 * row's Cancel button opens a confirmation dialog whose Confirm sends one UnlistOrderC2S per order
 * in the group, and the row's checkbox sends ToggleAutoStockC2S for every order in the group. The
 * dialog state (showCancelDialog, selectedOrder, selectedOrderIndex) is shared by render, click
 * and key handling, and while the dialog is open it consumes every left click.
 */
package com.example.examplemod.marketplace.gui;

import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestMyOrdersC2S;
import com.example.examplemod.network.SyncMyOrdersS2C;
import com.example.examplemod.network.ToggleAutoStockC2S;
import com.example.examplemod.network.UnlistOrderC2S;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Tab for managing the player's active market orders
 */
public class MyOrdersTab extends MarketScreenTab {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Used only in renderContent, where the order request is sent only when this is a LocalPlayer.
     */
    private final Player player;

    /**
     * Vertical pitch of one list row; the render, scroll and click code all divide the list area
     * by it, so changing it moves every row and hit box together.
     */
    private static final int ITEM_HEIGHT = 32;
    private static final int ITEM_ICON_SIZE = 16;

    /**
     * Reset to false by onTabActivated and after a confirmed unlist; the next renderContent then
     * sends a single RequestMyOrdersC2S and sets it back to true.
     */
    private boolean hasRequestedMyOrders = false;

    // Scrolling
    private int scrollOffset = 0;

    // Dialogs
    private boolean showCancelDialog = false;
    /**
     * Representative tag of the group chosen for unlisting; non-null together with
     * showCancelDialog means the dialog is up. Its itemId, price and quantity rebuild the group
     * key on each render.
     */
    private CompoundTag selectedOrder = null;
    /**
     * Position of the selected group in consolidatedOrders; -1 when nothing is selected or when
     * the group is missing from the latest cache contents.
     */
    private int selectedOrderIndex = -1;

    // Consolidated orders data
    private List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>();

    public MyOrdersTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }

    /**
     * Clearing the flag makes the next render ask the server again, and the list starts at the top
     * each time the tab is shown.
     */
    @Override
    public void onTabActivated() {
        hasRequestedMyOrders = false;
        scrollOffset = 0;
    }

    /**
     * Rebuilds the grouped list from the cache on every frame, keeps it in consolidatedOrders for
     * the dialog code, then draws the header, rows, scrollbar and finally the dialog, so the
     * dialog lies over the rows.
     */
    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Request orders if we haven't yet
        if (!hasRequestedMyOrders && player instanceof LocalPlayer) {
            // Sent once per reset of hasRequestedMyOrders, not every frame.
            NetworkHandler.sendToServer(new RequestMyOrdersC2S());
            hasRequestedMyOrders = true;
        }

        // Title
        gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.my_orders.title").getString(),
                x + 4, y + 4, 0xFFFFFFFF, false);

        // Get and consolidate orders (grouping by item type, price, quantity)
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        // LinkedHashMap keeps groups in the order their first order appears in the cache, so row
        // order follows the cached list and stays the same between frames with the same cache.
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();

        // Group identical orders together (same item + same price + same quantity)
        for (int i = 0; i < rawOrdersList.size(); i++) {
            // Example: an order for minecraft:diamond at 50 each with original quantity 64 gets
            // the key minecraft:diamond@50x64. A second such order joins that group even if its
            // filledQuantity differs, because the filled amount is not part of the key.
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");

            // Create consolidation key (item + price + original quantity)
            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;

            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }

        // Stored in the field so renderCancelDialog and handleCancelDialogClick resolve
        // selectedOrderIndex against this frame's list.
        this.consolidatedOrders = new ArrayList<>(consolidatedMap.values());
        if (selectedOrder != null) {
            // A sync can move or remove the selected group, so its index follows the group's key
            selectedOrderIndex = new ArrayList<>(consolidatedMap.keySet()).indexOf(selectedOrder.m_128461_("itemId")
                    + "@" + selectedOrder.m_128454_("pricePerUnit") + "x" + selectedOrder.m_128454_("quantity"));
        }

        // Show order count
        int individualListings = rawOrdersList.size();
        int consolidatedListings = consolidatedOrders.size();
        // The denominator is fixed at 20 for display. Example: 5 raw orders in 3 groups shows
        // (5/20) [3 shown].
        int totalSlots = 20;
        String countText = "(" + individualListings + "/" + totalSlots + ")";

        // Show if consolidation happened
        if (individualListings != consolidatedListings) {
            countText += " [" + consolidatedListings + " shown]";
        }

        // The count starts 8 px after the measured width of the translated title, so a longer
        // translation pushes it right instead of overlapping.
        int countX = x + 4 + font.m_92895_(Component.m_237115_("gui.swells_marketplace.my_orders.title").getString()) + 8;
        gfx.m_280056_(font, countText, countX, y + 4, 0xFFE6E6E6, false);

        if (consolidatedOrders.isEmpty()) {
            gfx.m_280056_(font, Component.m_237115_("gui.swells_marketplace.my_orders.no_listings").getString(),
                    x + 6, y + 14 + 10, 0xFFAAAAAA, false);
            // Returning here also skips the scrollbar and dialog drawing.
            return;
        }

        // Draw consolidated orders list
        int listStartY = y + 14 + 8;
        // Excludes the 22 px header and an 8 px bottom margin; with height 160 this gives (160 -
        // 22 - 8) / 32 = 4 rows, the integer division dropping a partial row.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;
        // The list can shrink under a scrolled view (unlists, sales), so the offset is kept within it
        scrollOffset = Math.max(0, Math.min(scrollOffset, consolidatedOrders.size() - maxVisibleItems));

        // After the clamp above, 10 groups with 4 visible turn an offset of 8 into 6; when all
        // groups fit, size - visible is negative and Math.max forces 0.
        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            // Stops if fewer groups remain than offset plus visible rows.
            if (displayIndex >= consolidatedOrders.size()) break;

            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            // Rows are placed by screen slot i, not by displayIndex, so the first visible group
            // always sits at listStartY.
            int itemY = listStartY + (i * ITEM_HEIGHT);

            // Draw row with count indicator if multiple orders
            renderConsolidatedOrderRow(gfx, consolidatedOrder, itemY, mouseX, mouseY, displayIndex);
        }

        // Draw scroll indicator if needed
        if (consolidatedOrders.size() > maxVisibleItems) {
            // Called only when groups exceed visible rows, so the divisor totalItems -
            // visibleItems in renderScrollIndicator is at least 1 here.
            renderScrollIndicator(gfx, consolidatedOrders.size(), maxVisibleItems, listStartY);
        }

        // Draw cancel dialog if active
        if (showCancelDialog && selectedOrder != null) {
            // Drawn last so its dimming layer covers the rows already painted this frame.
            renderCancelDialog(gfx, mouseX, mouseY);
        }
    }

    /**
     * Renders a single order row
     */
    private void renderOrderRow(GuiGraphics gfx, CompoundTag orderTag, int itemY, int mouseX, int mouseY, int orderIndex) {
        // Check if hovering
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;

        // Background (hover effect)
        if (isHovered) {
            // Hover tint is inset 2 px from each side of the tab.
            gfx.m_280509_(x + 2, itemY, x + width - 2, itemY + ITEM_HEIGHT, 0x40FFFFFF);
        }

        String itemId = orderTag.m_128461_("itemId");
        long pricePerUnit = orderTag.m_128454_("pricePerUnit");
        long quantity = orderTag.m_128454_("quantity");
        long filledQuantity = orderTag.m_128454_("filledQuantity");
        // Remaining is what is still for sale: quantity 64 with 10 filled shows 54.
        long remaining = quantity - filledQuantity;

        // Yields an empty stack for an unknown id or when no level is loaded, which switches the
        // icon, name and modifier line below to their fallbacks.
        ItemStack itemStack = getItemStackFromId(itemId);

        // Item icon
        int iconX = x + 6;
        int iconY = itemY + 8;
        if (!itemStack.m_41619_()) {
            gfx.m_280480_(itemStack, iconX, iconY);
        } else {
            // Placeholder square in place of an icon when the stack is empty.
            gfx.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
        }

        // Item name
        String itemName = !itemStack.m_41619_() ?
                ItemDisplayUtil.getDisplayName(itemStack).getString() :
                formatItemName(itemId);

        int textStartX = iconX + ITEM_ICON_SIZE + 8;
        // Text stops 70 px short of the tab's right edge, about where the Unlist button begins, so
        // truncation keeps names off the button.
        int textWidth = x + width - 70 - textStartX;
        TextRenderHelper.drawTruncated(gfx, font, itemName, textStartX, itemY + 4,
                textWidth, 0xFFFFFFFF, false);

        // Modifier line (if applicable)
        if (!itemStack.m_41619_()) {
            // Only the first modifier line is drawn, under the name, to fit the 32 px row.
            List<Component> modifierComponentLines = ItemDisplayUtil.buildModifierLines(itemStack, 1);
            if (!modifierComponentLines.isEmpty()) {
                String modifierText = modifierComponentLines.get(0).getString();
                TextRenderHelper.drawTruncated(gfx, font, modifierText, textStartX, itemY + 13,
                        textWidth, 0xFFAAAAFF, false);
            }
        }

        // Quantity info
        String quantityText = "Qty: " + remaining + " @ " + pricePerUnit + "\ud83d\udcb0";
        gfx.m_280056_(font, quantityText, textStartX, itemY + 22, 0xFFE6E6E6, false);

        // Cancel button
        int buttonW = 65;
        // Button sits 6 px from the right edge, vertically 6 px into the row.
        int buttonX = x + width - buttonW - 6;
        int buttonY = itemY + 6;
        int buttonH = 20;

        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF3E4552);
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + 1, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY + buttonH - 1, buttonX + buttonW, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX, buttonY, buttonX + 1, buttonY + buttonH, 0xFF404552);
        gfx.m_280509_(buttonX + buttonW - 1, buttonY, buttonX + buttonW, buttonY + buttonH, 0xFF404552);

        gfx.m_280137_(font, Component.m_237115_("gui.swells_marketplace.my_orders.unlist").getString(),
                buttonX + buttonW / 2, buttonY + 6, 0xFFFFFFFF);

        // Tooltip
        if (isHovered && mouseX < buttonX - 5) {
            renderOrderTooltip(gfx, orderTag, mouseX, mouseY, itemStack);
        }
    }

    /**
     * Renders tooltip for an order
     */
    private void renderOrderTooltip(GuiGraphics gfx, CompoundTag orderTag, int mouseX, int mouseY,
                                    ItemStack itemStack) {
        List<Component> tooltip = new ArrayList<>();

        String itemId = orderTag.m_128461_("itemId");
        long pricePerUnit = orderTag.m_128454_("pricePerUnit");
        long quantity = orderTag.m_128454_("quantity");
        long filledQuantity = orderTag.m_128454_("filledQuantity");
        long remaining = quantity - filledQuantity;

        if (!itemStack.m_41619_()) {
            tooltip.addAll(ItemDisplayUtil.buildTooltipLines(itemStack));
            // Empty line separates the item's own tooltip from the order details.
            tooltip.add(Component.m_237113_(""));
        } else {
            // With no item to describe, only the formatted id is shown as the heading.
            tooltip.add(Component.m_237113_(formatItemName(itemId)));
        }

        tooltip.add(Component.m_237110_("gui.swells_marketplace.my_orders.remaining", remaining, quantity));
        tooltip.add(Component.m_237110_("gui.swells_marketplace.my_orders.sold", filledQuantity));
        tooltip.add(Component.m_237110_("gui.swells_marketplace.my_orders.price_each", pricePerUnit));
        // Value of the unsold part, computed in long: 54 remaining at 50 each gives 2700.
        long totalValue = remaining * pricePerUnit;
        tooltip.add(Component.m_237110_("gui.swells_marketplace.my_orders.potential_value", totalValue));

        gfx.m_280245_(font,
                tooltip.stream().map(Component::m_7532_).toList(), mouseX + 10, mouseY);
    }

    /**
     * Renders cancel confirmation dialog
     */
    private void renderCancelDialog(GuiGraphics gfx, int mouseX, int mouseY) {
        // Translucent black over the whole tab dims the list behind the dialog.
        gfx.m_280509_(x, y, x + width, y + height, 0x88000000);

        int dialogW = 200;
        int dialogH = 100;
        // Centred in the tab: with width 300, the 200 px box starts 50 px in.
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFF2D2D2D);
        gfx.m_280509_(dialogX, dialogY, dialogX + dialogW, dialogY + 1, 0xFFE6E6E6);
        gfx.m_280509_(dialogX, dialogY + dialogH - 1, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);
        gfx.m_280509_(dialogX, dialogY, dialogX + 1, dialogY + dialogH, 0xFFE6E6E6);
        gfx.m_280509_(dialogX + dialogW - 1, dialogY, dialogX + dialogW, dialogY + dialogH, 0xFFE6E6E6);

        // Get consolidated order info (handles both single and multiple orders)
        ConsolidatedOrder consolidatedOrder = null;
        // The bounds check also covers -1 from a group that is gone; the dialog then shows the
        // single-order title and no count.
        if (selectedOrderIndex >= 0 && selectedOrderIndex < consolidatedOrders.size()) {
            consolidatedOrder = consolidatedOrders.get(selectedOrderIndex);
        }

        boolean isMultiple = consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1;

        String title = isMultiple ? "Unlist All?" : "Unlist Item?";
        gfx.m_280137_(font, title, dialogX + dialogW / 2, dialogY + 8, 0xFFE6E6E6);

        // The name comes from selectedOrder rather than the group, so it still shows when the
        // group is gone. It goes through formatItemName, so it is title-cased, unlike the row
        // text.
        String itemId = selectedOrder.m_128461_("itemId");
        String itemName = formatItemName(itemId);

        gfx.m_280137_(font, itemName, dialogX + dialogW / 2, dialogY + 25, 0xFFCFCFCF);

        // Show count if multiple
        if (isMultiple) {
            String countMsg = "(" + consolidatedOrder.getOrderCount() + " orders)";
            gfx.m_280137_(font, countMsg, dialogX + dialogW / 2, dialogY + 38, 0xFFFFAA00);
        }

        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        // Confirm ends 5 px left of centre and Cancel starts 5 px right of it: dialogX + 100 - 85
        // gives Confirm at dialogX + 15. handleCancelDialogClick repeats these numbers, so both
        // must change together.
        int confirmX = dialogX + dialogW / 2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;
        boolean confirmHovered = mouseX >= confirmX && mouseX < confirmX + confirmW &&
                mouseY >= confirmY && mouseY < confirmY + confirmH;

        gfx.m_280509_(confirmX, confirmY, confirmX + confirmW, confirmY + confirmH,
                confirmHovered ? 0xFF4CAF50 : 0xFF3E4552);
        gfx.m_280137_(font, "Confirm", confirmX + confirmW / 2, confirmY + 6, 0xFFE6E6E6);

        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW / 2 + 5;
        int cancelY = dialogY + dialogH - 30;
        boolean cancelHovered = mouseX >= cancelX && mouseX < cancelX + cancelW &&
                mouseY >= cancelY && mouseY < cancelY + cancelH;

        gfx.m_280509_(cancelX, cancelY, cancelX + cancelW, cancelY + cancelH,
                cancelHovered ? 0xFFF44336 : 0xFF3E4552);
        gfx.m_280137_(font, "Cancel", cancelX + cancelW / 2, cancelY + 6, 0xFFE6E6E6);
    }

    /**
     * Renders scroll indicator
     */
    private void renderScrollIndicator(GuiGraphics gfx, int totalItems, int visibleItems, int listStartY) {
        int scrollBarX = x + width - 4;
        int scrollBarY = listStartY;
        // Same height as the list area in renderContent, so the track spans exactly the rows.
        int scrollBarH = (height - (listStartY - y) - 8);
        // Thumb is proportional but at least 10 px tall: a 130 px track with 4 of 10 groups
        // visible gives 130 * 4 / 10 = 52.
        int thumbH = Math.max(10, scrollBarH * visibleItems / totalItems);
        // Offset maps linearly onto the free track: offset 3 of a maximum 6 puts the thumb (130 -
        // 52) * 3 / 6 = 39 px down; Math.max(1, ...) keeps the divisor above zero.
        int thumbY = scrollBarY + (scrollBarH - thumbH) * scrollOffset / Math.max(1, totalItems - visibleItems);

        gfx.m_280509_(scrollBarX, scrollBarY, scrollBarX + 2, scrollBarY + scrollBarH, 0xFF404552);
        gfx.m_280509_(scrollBarX, thumbY, scrollBarX + 2, thumbY + thumbH, 0xFFFFFFFF);
    }

    /**
     * Gets ItemStack from item ID
     */
    private ItemStack getItemStackFromId(String itemId) {
        // Any failure, such as an id that is not a valid resource location, is logged and returns
        // an empty stack so the frame still draws.
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            // Without a loaded level there is no registry to look in.
            if (minecraft.f_91073_ == null) {
                LOGGER.debug("Level is null, cannot get item registry");
                return ItemStack.f_41583_;
            }

            Registry<Item> registry = minecraft.f_91073_.m_9598_()
                    .m_175515_(Registries.f_256913_);
            ResourceLocation location = new ResourceLocation(itemId);
            Optional<Item> item = registry.m_6612_(location);
            // An id not in the registry also gives an empty stack, which callers test to pick
            // their fallbacks.
            return item.map(ItemStack::new).orElse(ItemStack.f_41583_);
        } catch (Exception e) {
            LOGGER.error("Failed to get item stack from ID: {}", itemId, e);
            return ItemStack.f_41583_;
        }
    }

    /**
     * Formats item ID into readable name
     */
    private String formatItemName(String itemId) {
        // Null or empty ids map to a fixed label.
        if (itemId == null || itemId.isEmpty()) {
            return "Unknown Item";
        }

        // Drops everything up to the first colon: minecraft:oak_log becomes oak_log.
        if (itemId.contains(":")) {
            itemId = itemId.substring(itemId.indexOf(':') + 1);
        }

        String[] parts = itemId.split("_");
        StringBuilder result = new StringBuilder();
        // Each underscore-separated word gets an upper-case first letter; empty pieces from
        // doubled underscores are skipped, so oak_log gives Oak Log and a__b gives A B.
        for (String part : parts) {
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0)))
                        .append(part.substring(1))
                        .append(" ");
            }
        }

        // Trim removes the space appended after the last word.
        return result.toString().trim();
    }

    /**
     * Rebuilds the grouping from the cache only to count the groups for the scroll limit.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();

        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");

            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;

            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }

        List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>(consolidatedMap.values());
        // height - 30 equals the list height renderContent uses (22 px header plus 8 px margin),
        // so both agree on how many rows are visible.
        int maxVisibleItems = (height - 30) / ITEM_HEIGHT;
        if (consolidatedOrders.size() > maxVisibleItems) {
            // delta is truncated to int: 1.0 lowers the offset by one row, 0.5 becomes 0 and does
            // not move it. Returns false when everything fits, leaving the event unhandled.
            scrollOffset = Math.max(0, Math.min(consolidatedOrders.size() - maxVisibleItems,
                    scrollOffset - (int) delta));
            return true;
        }
        return false;
    }

    /**
     * An open dialog gets the click first; otherwise the same grouping as renderContent is rebuilt
     * so displayIndex here matches the drawn rows, given an unchanged cache.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Handle dialog clicks
        if (showCancelDialog && selectedOrder != null) {
            return handleCancelDialogClick(mouseX, mouseY, button);
        }

        // Re-consolidate orders to handle clicks
        ListTag rawOrdersList = SyncMyOrdersS2C.ClientMyOrdersCache.getOrders();
        Map<String, ConsolidatedOrder> consolidatedMap = new LinkedHashMap<>();

        for (int i = 0; i < rawOrdersList.size(); i++) {
            CompoundTag orderTag = rawOrdersList.m_128728_(i);
            String itemId = orderTag.m_128461_("itemId");
            long pricePerUnit = orderTag.m_128454_("pricePerUnit");
            long quantity = orderTag.m_128454_("quantity");

            String consolidationKey = itemId + "@" + pricePerUnit + "x" + quantity;

            ConsolidatedOrder existing = consolidatedMap.get(consolidationKey);
            if (existing != null) {
                existing.addOrder(orderTag);
            } else {
                consolidatedMap.put(consolidationKey, new ConsolidatedOrder(orderTag));
            }
        }

        List<ConsolidatedOrder> consolidatedOrders = new ArrayList<>(consolidatedMap.values());

        // Check cancel/unlist buttons and auto-stock checkboxes
        int listStartY = y + 14 + 8;
        // Same list area and row count as renderContent.
        int maxVisibleItems = (height - (listStartY - y) - 8) / ITEM_HEIGHT;

        for (int i = 0; i < Math.min(consolidatedOrders.size(), maxVisibleItems); i++) {
            int displayIndex = i + scrollOffset;
            if (displayIndex >= consolidatedOrders.size()) break;

            ConsolidatedOrder consolidatedOrder = consolidatedOrders.get(displayIndex);
            int itemY = listStartY + (i * ITEM_HEIGHT);

            // Cancel/Unlist button
            int buttonW = 50;
            int buttonX = x + width - buttonW - 6;
            int buttonY = itemY + 2;
            int buttonH = 28;

            // Auto-stock checkbox (positioned to the left of cancel button)
            int autoStockBtnW = 12;
            // The checkbox spans x + width - 87 to x + width - 75 and the button x + width - 56 to
            // x + width - 6, so their hit areas never overlap; the checkbox is tested first.
            int autoStockBtnX = x + width - 75 - autoStockBtnW;
            int autoStockBtnY = itemY + 8;
            int autoStockBtnH = 12;

            // Check auto-stock checkbox click - apply to ALL orders in this consolidated group
            if (mouseX >= autoStockBtnX && mouseX < autoStockBtnX + autoStockBtnW &&
                mouseY >= autoStockBtnY && mouseY < autoStockBtnY + autoStockBtnH) {
                // Use representative order's auto-stock state and toggle it
                CompoundTag repOrder = consolidatedOrder.getRepresentativeOrder();
                // Only the first order's flag decides; the key must exist and be true, so a
                // missing flag counts as off and the whole group is switched on.
                boolean currentAutoStock = repOrder.m_128441_("autoStock") && repOrder.m_128471_("autoStock");
                boolean newAutoStock = !currentAutoStock;

                LOGGER.debug("Toggling auto-stock to {} for {} orders", newAutoStock, consolidatedOrder.getOrderCount());

                // Apply to all orders in the consolidated group
                for (CompoundTag order : consolidatedOrder.getAllOrders()) {
                    String orderId = order.m_128461_("orderId");
                    NetworkHandler.sendToServer(new ToggleAutoStockC2S(orderId, newAutoStock));
                }
                return true;
            }

            // Check cancel/unlist button click
            if (mouseX >= buttonX && mouseX < buttonX + buttonW &&
                    mouseY >= buttonY && mouseY < buttonY + buttonH) {
                // Both single and multiple orders show the confirmation dialog
                if (consolidatedOrder.getOrderCount() == 1) {
                    LOGGER.debug("Cancel button clicked for single order");
                    // Stores the representative tag and the row's index; renderContent later
                    // re-resolves that index by the group key.
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().m_6426_();
                    selectedOrderIndex = displayIndex;
                    showCancelDialog = true;
                } else {
                    LOGGER.debug("Cancel All button clicked for {} identical orders", consolidatedOrder.getOrderCount());
                    // Multiple orders → cancel all with confirmation
                    selectedOrder = consolidatedOrder.getRepresentativeOrder().m_6426_();
                    selectedOrderIndex = displayIndex;
                    showCancelDialog = true;
                }
                return true;
            }
        }

        // Clicks outside any row control return false so other handlers can act.
        return false;
    }

    /**
     * Handles clicks on cancel dialog
     */
    private boolean handleCancelDialogClick(double mouseX, double mouseY, int button) {
        // Non-left buttons are not consumed.
        if (button != 0) return false;

        int dialogW = 200;
        int dialogH = 100;
        int dialogX = x + (width - dialogW) / 2;
        int dialogY = y + (height - dialogH) / 2;

        // Confirm button
        int confirmW = 80;
        int confirmH = 20;
        int confirmX = dialogX + dialogW / 2 - confirmW - 5;
        int confirmY = dialogY + dialogH - 30;

        if (mouseX >= confirmX && mouseX < confirmX + confirmW &&
                mouseY >= confirmY && mouseY < confirmY + confirmH) {
            LOGGER.debug("Confirmed unlisting order");

            // Get consolidated order to check if multiple orders
            ConsolidatedOrder consolidatedOrder = null;
            // The index was taken from the list mouseClicked built at click time. It is resolved
            // here against the list from the latest render, which moves it to the selected group's
            // new position (or -1 once that group is gone).
            if (selectedOrderIndex >= 0 && selectedOrderIndex < consolidatedOrders.size()) {
                consolidatedOrder = consolidatedOrders.get(selectedOrderIndex);
            }

            // If multiple identical orders, cancel all of them
            if (consolidatedOrder != null && consolidatedOrder.getOrderCount() > 1) {
                LOGGER.info("Cancelling {} identical orders", consolidatedOrder.getOrderCount());

                for (CompoundTag order : consolidatedOrder.getAllOrders()) {
                    String orderId = order.m_128461_("orderId");
                    LOGGER.debug("Cancelling order: {}", orderId);
                    NetworkHandler.sendToServer(new UnlistOrderC2S(orderId));
                }
            } else {
                // Single order
                String orderId = selectedOrder.m_128461_("orderId");
                NetworkHandler.sendToServer(new UnlistOrderC2S(orderId));
            }

            // Clearing all three fields closes the dialog and drops the selection.
            showCancelDialog = false;
            selectedOrder = null;
            selectedOrderIndex = -1;
            // Request a fresh orders list on the next render
            hasRequestedMyOrders = false;
            return true;
        }

        // Cancel button
        int cancelW = 80;
        int cancelH = 20;
        int cancelX = dialogX + dialogW / 2 + 5;
        int cancelY = dialogY + dialogH - 30;

        if (mouseX >= cancelX && mouseX < cancelX + cancelW &&
                mouseY >= cancelY && mouseY < cancelY + cancelH) {
            // Cancel closes the dialog but keeps selectedOrderIndex; the next selection overwrites
            // it.
            showCancelDialog = false;
            selectedOrder = null;
            return true;
        }

        // Left clicks anywhere else are consumed, so the list underneath does not react while the
        // dialog is open.
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // ESC closes dialog
        if (showCancelDialog && keyCode == 256) {
            showCancelDialog = false;
            selectedOrder = null;
            return true;
        }
        // Other keys, and ESC with no dialog, are not consumed.
        return false;
    }

    /**
     * Helper class to represent consolidated/grouped orders
     * Groups identical orders (same item, price, quantity) together
     */
    private static class ConsolidatedOrder {
        /**
         * Key fields come from the first order; every later order shares them because it was
         * grouped under the same key.
         */
        private final String itemId;
        private final long pricePerUnit;
        private final long quantity;
        /**
         * Tags in cache order; getAllOrders returns this list itself.
         */
        private final List<CompoundTag> orders;
        private final CompoundTag representativeOrder;

        public ConsolidatedOrder(CompoundTag firstOrder) {
            this.itemId = firstOrder.m_128461_("itemId");
            this.pricePerUnit = firstOrder.m_128454_("pricePerUnit");
            this.quantity = firstOrder.m_128454_("quantity");
            this.orders = new ArrayList<>();
            this.orders.add(firstOrder);
            // The first order stands in for the group's display, auto-stock state and dialog
            // selection.
            this.representativeOrder = firstOrder;
        }

        public void addOrder(CompoundTag order) {
            this.orders.add(order);
        }

        public String getItemId() {
            return itemId;
        }

        public long getPricePerUnit() {
            return pricePerUnit;
        }

        public long getQuantity() {
            return quantity;
        }

        /**
         * Get total quantity remaining across all orders
         */
        public long getTotalQuantity() {
            // Sums unsold amounts: orders of 64 with 10 filled and with 0 filled give 54 + 64 =
            // 118.
            long total = 0;
            for (CompoundTag order : orders) {
                long qty = order.m_128454_("quantity");
                long filled = order.m_128454_("filledQuantity");
                total += (qty - filled);
            }
            return total;
        }

        /**
         * Get count of orders in this group
         */
        public int getOrderCount() {
            // At least 1, since the constructor always adds the first order.
            return orders.size();
        }

        /**
         * Get representative order for display (first one)
         */
        public CompoundTag getRepresentativeOrder() {
            return representativeOrder;
        }

        /**
         * Get all orders in this group
         */
        public List<CompoundTag> getAllOrders() {
            return orders;
        }
    }

    /**
     * Renders a consolidated order row showing count if multiple orders
     */
    private void renderConsolidatedOrderRow(GuiGraphics gfx, ConsolidatedOrder consolidatedOrder, int itemY,
                                            int mouseX, int mouseY, int index) {
        // Icon, name, price and auto flag all come from the first order; only the quantity is
        // summed across the group.
        CompoundTag orderTag = consolidatedOrder.getRepresentativeOrder();

        // Check if hovering
        boolean isHovered = mouseX >= x && mouseX < x + width &&
                mouseY >= itemY && mouseY < itemY + ITEM_HEIGHT;

        // Background (hover effect)
        if (isHovered) {
            gfx.m_280509_(x, itemY, x + width, itemY + ITEM_HEIGHT, 0x20FFFFFF);
        }

        // Item icon (from stored ItemStack NBT)
        int iconX = x + 6;
        int iconY = itemY + 2;

        // The icon is built from the stored itemStackNBT rather than the item registry. A stack
        // that loads empty draws nothing, while a load failure or missing key draws the
        // placeholder.
        if (orderTag.m_128441_("itemStackNBT")) {
            CompoundTag itemStackNBT = orderTag.m_128469_("itemStackNBT");
            try {
                ItemStack stack = ItemStack.m_41712_(itemStackNBT);
                if (!stack.m_41619_()) {
                    gfx.m_280480_(stack, iconX, iconY);
                }
            } catch (Exception e) {
                // Item stack couldn't be loaded, draw placeholder
                gfx.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
            }
        } else {
            // No NBT data, draw empty placeholder
            gfx.m_280509_(iconX, iconY, iconX + ITEM_ICON_SIZE, iconY + ITEM_ICON_SIZE, 0xFF3E4552);
        }

        // Item info
        int textStartX = iconX + ITEM_ICON_SIZE + 8;
        // Strips only the minecraft: prefix and turns underscores into spaces: minecraft:oak_log
        // shows as oak log, while other namespaces keep their prefix.
        String itemName = orderTag.m_128461_("itemId").replace("minecraft:", "").replace("_", " ");
        String displayText;

        // Example: three orders of 64, one with 10 sold, show oak log x182 (3 orders).
        if (consolidatedOrder.getOrderCount() > 1) {
            displayText = String.format("%s x%d (%d orders)",
                    itemName,
                    consolidatedOrder.getTotalQuantity(),
                    consolidatedOrder.getOrderCount());
        } else {
            displayText = String.format("%s x%d", itemName, consolidatedOrder.getTotalQuantity());
        }

        gfx.m_280056_(font, displayText, textStartX, itemY + 3, 0xFFFFFFFF, false);

        // Show auto-stock indicator in price display
        boolean autoStockEnabled = orderTag.m_128441_("autoStock") && orderTag.m_128471_("autoStock");
        String priceText = consolidatedOrder.getPricePerUnit() + " credits each";
        if (autoStockEnabled) {
            priceText += " [AUTO]";
        }
        int priceColor = autoStockEnabled ? 0xFF50FF50 : 0xFFE6E6E6;
        gfx.m_280056_(font, priceText, textStartX, itemY + 15, priceColor, false);

        // Auto-stock checkbox button (shows state based on first order, all orders should match)
        int autoStockBtnW = 12;
        // These numbers must match the checkbox hit box in mouseClicked exactly.
        int autoStockBtnX = x + width - 75 - autoStockBtnW;
        int autoStockBtnY = itemY + 8;
        int autoStockBtnH = 12;
        boolean autoStockBtnHovered = mouseX >= autoStockBtnX && mouseX < autoStockBtnX + autoStockBtnW &&
                                       mouseY >= autoStockBtnY && mouseY < autoStockBtnY + autoStockBtnH;

        // Draw checkbox background
        int checkboxBg = autoStockBtnHovered ? 0xFF505050 : 0xFF303030;
        gfx.m_280509_(autoStockBtnX, autoStockBtnY, autoStockBtnX + autoStockBtnW, autoStockBtnY + autoStockBtnH, checkboxBg);

        // Draw checkbox border
        gfx.m_280509_(autoStockBtnX, autoStockBtnY, autoStockBtnX + autoStockBtnW, autoStockBtnY + 1, 0xFF606060); // Top
        gfx.m_280509_(autoStockBtnX, autoStockBtnY + autoStockBtnH - 1, autoStockBtnX + autoStockBtnW, autoStockBtnY + autoStockBtnH, 0xFF606060); // Bottom
        gfx.m_280509_(autoStockBtnX, autoStockBtnY, autoStockBtnX + 1, autoStockBtnY + autoStockBtnH, 0xFF606060); // Left
        gfx.m_280509_(autoStockBtnX + autoStockBtnW - 1, autoStockBtnY, autoStockBtnX + autoStockBtnW, autoStockBtnY + autoStockBtnH, 0xFF606060); // Right

        // Draw checkmark if auto-stock enabled
        if (autoStockEnabled) {
            // Check mark is inset 2 px inside the 12 px box.
            gfx.m_280056_(font, "✓", autoStockBtnX + 2, autoStockBtnY + 2, 0xFF50FF50, false);
        }

        // "Auto Fill" label
        int labelColor = autoStockEnabled ? 0xFF50FF50 : 0xFFAAAAAA;
        // The label sits 42 px left of the checkbox.
        gfx.m_280056_(font, "Auto Fill", autoStockBtnX - 42, autoStockBtnY + 2, labelColor, false);

        // Cancel button (shows "Cancel" for single, "Cancel All" for multiple)
        int buttonW = 50;
        // Same geometry as the button hit box in mouseClicked.
        int buttonX = x + width - buttonW - 6;
        int buttonY = itemY + 2;
        int buttonH = 28;

        boolean buttonHovered = mouseX >= buttonX && mouseX < buttonX + buttonW &&
                mouseY >= buttonY && mouseY < buttonY + buttonH;

        int buttonColor = buttonHovered ? 0xFF5F2020 : 0xFF3F1010;
        gfx.m_280509_(buttonX, buttonY, buttonX + buttonW, buttonY + buttonH, buttonColor);

        String buttonText = consolidatedOrder.getOrderCount() == 1 ? "Cancel" : "Cancel All";
        int textWidth = font.m_92895_(buttonText);
        // Integer halves centre the label in the 50 x 28 button; text wider than the button gets a
        // negative offset and spreads past both edges.
        int textX = buttonX + (buttonW - textWidth) / 2;
        int textY = buttonY + (buttonH - font.f_92710_) / 2;

        gfx.m_280056_(font, buttonText, textX, textY, 0xFFFFFFFF, false);
    }
}
