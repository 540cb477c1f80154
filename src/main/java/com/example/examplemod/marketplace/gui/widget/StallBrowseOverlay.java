package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.network.SyncAllStallsS2C;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Two-level overlay for browsing the market by stall.
 * Uses StallCardWidget for the stall list and a simple slot grid for stall contents.
 * 
 * Level 1: Visual cards showing all active stalls
 * Level 2: Detailed view of a specific stall's items with stacking
 */
public class StallBrowseOverlay {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    
    private final Font font;
    
    // View state
    public enum ViewMode {
        STALL_LIST,    // Viewing all stalls
        STALL_DETAIL   // Viewing a specific stall's items
    }
    
    private ViewMode viewMode = ViewMode.STALL_LIST;
    private UUID selectedSellerId = null;
    private String selectedSellerName = "";
    
    // Stall cards
    private List<StallCardWidget> stallCards = new ArrayList<>();
    private int scrollOffset = 0;
    private static final int SCROLL_AMOUNT = 20;
    
    // Data sync tracking for automatic refresh
    private long lastKnownSyncVersion = -1L;
    /**
     * -1 can never equal a ListTag size, so the first checkAndRefreshData always rebuilds. That is
     * how the stall list gets populated after construction.
     */
    private int lastKnownOrderCount = -1;
    private int lastKnownStallsCacheVersion = -1;
    
    // Callbacks
    private final Consumer<UUID> onStallSelected;
    private final Consumer<MarketEntryView> onItemSelected;
    private final Runnable onBackToList;
    
    // Filtered entries for seller detail view
    private List<MarketEntryView> filteredSellerEntries = new ArrayList<>();
    private MarketEntryView hoveredEntry = null;
    
    // Scroll for detail view
    private int detailScrollOffset = 0;
    
    // Constants
    private static final int PANEL_BG = 0xE8101318;
    private static final int HEADER_BG = 0xFF1A1F26;
    private static final int TEXT_PRIMARY = 0xFFE6E6E6;
    private static final int TEXT_SECONDARY = 0xFFB0B0B0;
    private static final int TEXT_MUTED = 0xFF808080;
    private static final int BACK_BUTTON_BG = 0xFF2A3038;
    private static final int BACK_BUTTON_HOVER = 0xFF3A4550;
    private static final int SLOT_BG = 0xFF2D3440;
    private static final int SLOT_HOVER = 0xFF3D4550;
    private static final int SLOT_BORDER = 0xFF404854;
    private static final int CARD_SPACING = 10;
    private static final int HEADER_HEIGHT = 24;
    private static final int BACK_BUTTON_WIDTH = 60;
    private static final int BACK_BUTTON_HEIGHT = 18;
    private static final int ITEM_SLOT_SIZE = 36;
    private static final int ITEM_COLS = 5;

    /**
     * Creates a new StallBrowseOverlay.
     * 
     * @param x X position of overlay
     * @param y Y position of overlay
     * @param width Width of overlay
     * @param height Height of overlay
     * @param font Font for text rendering
     * @param onStallSelected Callback when a stall is selected (receives seller UUID)
     * @param onItemSelected Callback when an item is clicked
     * @param onBackToList Callback when back button is clicked
     */
    public StallBrowseOverlay(int x, int y, int width, int height, Font font,
                              Consumer<UUID> onStallSelected,
                              Consumer<MarketEntryView> onItemSelected,
                              Runnable onBackToList) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.font = font;
        this.onStallSelected = onStallSelected;
        this.onItemSelected = onItemSelected;
        this.onBackToList = onBackToList;
    }
    
    /**
     * Switches to STALL_LIST mode and refreshes the stall cards.
     */
    public void showStallList() {
        viewMode = ViewMode.STALL_LIST;
        // Clearing the seller makes rebuildFilteredEntries a no-op until another stall is chosen.
        selectedSellerId = null;
        selectedSellerName = "";
        scrollOffset = 0;
        rebuildStallCards();
        LOGGER.debug("[StallOverlay] Switched to STALL_LIST mode");
    }
    
    /**
     * Switches to STALL_DETAIL mode for a specific seller.
     * 
     * @param sellerId The seller's UUID
     * @param sellerName The seller's display name
     */
    public void showStallDetail(UUID sellerId, String sellerName) {
        viewMode = ViewMode.STALL_DETAIL;
        selectedSellerId = sellerId;
        selectedSellerName = sellerName;
        // Each stall opens at the top of its grid, whatever was scrolled before.
        detailScrollOffset = 0;
        rebuildFilteredEntries();
        LOGGER.debug("[StallOverlay] Switched to STALL_DETAIL mode for seller: {}", sellerName);
    }
    
    /**
     * Rebuilds the stall cards from current market data.
     * Groups listings by seller and creates StallCardWidget for each.
     */
    public void rebuildStallCards() {
        stallCards.clear();
        
        Map<UUID, StallDataAdapter.StallInfo> stalls = StallDataAdapter.groupListingsBySeller();
        int contentY = y + HEADER_HEIGHT + 4;
        int availableWidth = width - 20; // Padding
        // Each card takes 120px horizontally and 100px vertically including spacing
        int cardsPerRow = Math.max(1, availableWidth / 120);
        
        int cardIndex = 0;
        for (StallDataAdapter.StallInfo stallInfo : stalls.values()) {
            int row = cardIndex / cardsPerRow;
            int col = cardIndex % cardsPerRow;
            
            int cardX = x + 10 + col * 120;
            // The scroll offset is baked into each card's stored Y. Any change to scrollOffset has
            // no visible effect until the cards are rebuilt, which is why mouseScrolled calls
            // rebuildStallCards.
            int cardY = contentY + row * 100 - scrollOffset;
            
            stallCards.add(new StallCardWidget(cardX, cardY, stallInfo, font));
            cardIndex++;
        }
        
        LOGGER.debug("[StallOverlay] Built {} stall cards", stallCards.size());
    }
    
    /**
     * Rebuilds the MarketEntryView list for the selected seller (detail view).
     * Groups same-item listings together and shows the lowest price.
     */
    private void rebuildFilteredEntries() {
        filteredSellerEntries.clear();
        
        // With no seller selected, the detail list stays empty and the empty-state message is
        // shown.
        if (selectedSellerId == null) {
            return;
        }
        
        // Get all listings from this seller as CompoundTags
        List<CompoundTag> sellerOrders = StallDataAdapter.getListingsForSeller(selectedSellerId);
        
        // Group by item type (identity key) - aggregate same items with lowest price
        Map<String, AggregatedStallEntry> aggregationMap = new LinkedHashMap<>();
        
        for (CompoundTag orderNbt : sellerOrders) {
            try {
                String itemId = orderNbt.m_128461_("itemId");
                long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                long quantity = orderNbt.m_128454_("quantity");
                long filledQuantity = orderNbt.m_128454_("filledQuantity");
                String orderId = orderNbt.m_128461_("orderId");
                // The long difference is narrowed to int before the check. Orders that are fully
                // filled, or where filledQuantity exceeds quantity, come out as zero or less and
                // are skipped, so they never reach the aggregation.
                int availableQty = (int)(quantity - filledQuantity);
                
                if (availableQty <= 0) continue;
                
                // Create display stack
                ItemStack displayStack = createItemStackFromOrder(orderNbt, itemId);
                
                // Get identity key from the actual ItemStack
                String itemKey = ItemStackIdentity.getIdentityKey(displayStack);
                
                AggregatedStallEntry aggregated = aggregationMap.get(itemKey);
                if (aggregated == null) {
                    aggregated = new AggregatedStallEntry(displayStack, itemKey);
                    aggregationMap.put(itemKey, aggregated);
                }
                
                aggregated.addListing(orderId, pricePerUnit, availableQty);
                
            } catch (Exception e) {
                LOGGER.warn("[StallOverlay] Failed to process seller order: {}", e.getMessage());
            }
        }
        
        // Create a MarketEntryView for each aggregated item
        for (AggregatedStallEntry aggregated : aggregationMap.values()) {
            // One entry per identity key. It shows the lowest unit price and the summed quantity
            // across that seller's orders. For example, orders of 5 at 10 and 3 at 8 show as price
            // 8 with quantity 8. The entry passed to onItemSelected carries these aggregated
            // values, not a single order's.
            MarketEntryView entry = new MarketEntryView(
                aggregated.displayStack,
                aggregated.displayStack.m_41786_(),
                aggregated.getMinPrice(), // Display lowest price
                aggregated.getTotalQuantity(),
                selectedSellerId,
                aggregated.itemKey
            );
            filteredSellerEntries.add(entry);
        }
        
        LOGGER.debug("[StallOverlay] Built {} aggregated entries for seller {} from {} orders", 
            filteredSellerEntries.size(), selectedSellerName, sellerOrders.size());
    }
    
    /**
     * Helper class to aggregate same-item listings from a seller.
     */
    private static class AggregatedStallEntry {
        final ItemStack displayStack;
        final String itemKey;
        final List<StallListingRow> listings = new ArrayList<>();
        
        AggregatedStallEntry(ItemStack displayStack, String itemKey) {
            this.displayStack = displayStack;
            this.itemKey = itemKey;
        }
        
        void addListing(String orderId, long pricePerUnit, int quantity) {
            listings.add(new StallListingRow(orderId, pricePerUnit, quantity));
        }
        
        /**
         * Entries are created only just before addListing is called, so the 0 fallback is never
         * reached through rebuildFilteredEntries.
         */
        long getMinPrice() {
            return listings.stream()
                .mapToLong(r -> r.pricePerUnit)
                .min()
                .orElse(0L);
        }
        
        int getTotalQuantity() {
            return listings.stream()
                .mapToInt(r -> r.quantity)
                .sum();
        }
    }
    
    private static class StallListingRow {
        final String orderId;
        final long pricePerUnit;
        final int quantity;
        
        StallListingRow(String orderId, long pricePerUnit, int quantity) {
            this.orderId = orderId;
            this.pricePerUnit = pricePerUnit;
            this.quantity = quantity;
        }
    }
    
    /**
     * Creates an ItemStack from order CompoundTag.
     */
    private ItemStack createItemStackFromOrder(CompoundTag orderNbt, String itemId) {
        try {
            // Try to get the full ItemStack from the order
            if (orderNbt.m_128441_("itemStackNBT")) {
                CompoundTag storedNBT = orderNbt.m_128469_("itemStackNBT");
                // An empty stored tag, or one that parses to an empty stack, falls through to the
                // itemId lookup instead of being shown.
                if (!storedNBT.m_128456_()) {
                    ItemStack parsed = ItemStack.m_41712_(storedNBT);
                    if (!parsed.m_41619_()) {
                        return parsed;
                    }
                }
            }
            
            // Fallback: create from itemId
            Minecraft minecraft = Minecraft.m_91087_();
            // With no client level loaded, the registry lookup is skipped and the fallback stack
            // is returned.
            if (minecraft.f_91073_ != null) {
                Registry<Item> registry = 
                    minecraft.f_91073_.m_9598_().m_175515_(Registries.f_256913_);
                // An itemId that is not a valid resource location throws here. The catch below
                // turns that into the fallback stack.
                ResourceLocation location = new ResourceLocation(itemId);
                Optional<Item> item = registry.m_6612_(location);
                if (item.isPresent()) {
                    return new ItemStack(item.get());
                }
            }
        } catch (Exception e) {
            // Ignore, return default
        }
        
        // Reached when the stored stack and the itemId lookup both fail, or when either throws.
        return new ItemStack(Items.f_42127_);
    }
    
    /**
     * Renders the stall browse overlay based on current view mode.
     * Refreshes data automatically when it has changed.
     */
    public void render(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Check for data changes and refresh if needed
        checkAndRefreshData();
        
        // Apply scissor for clipping
        gfx.m_280588_(x, y, x + width, y + height);
        
        // Panel background
        gfx.m_280509_(x, y, x + width, y + height, PANEL_BG);
        
        if (viewMode == ViewMode.STALL_LIST) {
            renderStallList(gfx, mouseX, mouseY);
        } else {
            renderStallDetail(gfx, mouseX, mouseY);
        }
        
        // Disable scissor
        gfx.m_280618_();
    }
    
    /**
     * Automatically checks for data changes and refreshes when stale.
     */
    private void checkAndRefreshData() {
        // Get current data from sources
        ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        long currentSyncVersion = MarketDataFreshnessTracker.getSyncVersion();
        int currentStallsCacheVersion = SyncAllStallsS2C.ClientAllStallsCache.getCacheVersion();
        
        // Check if data has changed
        boolean needsRefresh = orders.size() != lastKnownOrderCount ||
                               currentSyncVersion != lastKnownSyncVersion ||
                               currentStallsCacheVersion != lastKnownStallsCacheVersion;
        
        if (needsRefresh) {
            LOGGER.debug("[StallOverlay] Data changed (orderCount: {} -> {}, syncVersion: {} -> {}, stallsCacheVersion: {} -> {}), refreshing",
                lastKnownOrderCount, orders.size(),
                lastKnownSyncVersion, currentSyncVersion,
                lastKnownStallsCacheVersion, currentStallsCacheVersion);
            
            // Update tracking state
            lastKnownOrderCount = orders.size();
            lastKnownSyncVersion = currentSyncVersion;
            lastKnownStallsCacheVersion = currentStallsCacheVersion;
            
            // Rebuild appropriate view based on mode
            if (viewMode == ViewMode.STALL_LIST) {
                rebuildStallCards();
            } else if (viewMode == ViewMode.STALL_DETAIL && selectedSellerId != null) {
                rebuildFilteredEntries();
            }
        }
    }
    
    /**
     * Renders the stall list view (Level 1).
     */
    private void renderStallList(GuiGraphics gfx, int mouseX, int mouseY) {
        // Header background
        gfx.m_280509_(x, y, x + width, y + HEADER_HEIGHT, HEADER_BG);
        
        // Header title: "Market Stalls"
        String title = "Market Stalls";
        int titleX = x + (width - font.m_92895_(title)) / 2;
        gfx.m_280056_(font, title, titleX, y + 7, TEXT_PRIMARY, false);
        
        // Stall count
        String countText = stallCards.size() + " stall" + (stallCards.size() != 1 ? "s" : "");
        gfx.m_280056_(font, countText, x + 6, y + 7, TEXT_MUTED, false);
        
        // Stall cards
        if (stallCards.isEmpty()) {
            // Empty state
            String emptyMsg = "No active stalls";
            int msgX = x + (width - font.m_92895_(emptyMsg)) / 2;
            int msgY = y + height / 2;
            gfx.m_280056_(font, emptyMsg, msgX, msgY, TEXT_MUTED, false);
        } else {
            // Render cards with scissor for clipping
            int contentTop = y + HEADER_HEIGHT;
            // This narrows clipping to below the header so cards scrolled upward don't draw over
            // the title. It is paired with the call after the loop.
            gfx.m_280588_(x, contentTop, x + width, y + height);
            
            for (StallCardWidget card : stallCards) {
                // Only render visible cards (cards are 90px tall)
                if (card.getY() + StallCardWidget.CARD_HEIGHT > contentTop && 
                    card.getY() < y + height) {
                    card.render(gfx, mouseX, mouseY);
                }
            }
            
            gfx.m_280618_();
        }
    }
    
    /**
     * Renders the stall detail view (Level 2).
     */
    private void renderStallDetail(GuiGraphics gfx, int mouseX, int mouseY) {
        // Header background
        gfx.m_280509_(x, y, x + width, y + HEADER_HEIGHT, HEADER_BG);
        
        // Back button
        int backX = x + 4;
        int backY = y + 3;
        boolean backHovered = mouseX >= backX && mouseX < backX + BACK_BUTTON_WIDTH &&
                              mouseY >= backY && mouseY < backY + BACK_BUTTON_HEIGHT;
        int backBg = backHovered ? BACK_BUTTON_HOVER : BACK_BUTTON_BG;
        gfx.m_280509_(backX, backY, backX + BACK_BUTTON_WIDTH, backY + BACK_BUTTON_HEIGHT, backBg);
        gfx.m_280137_(font, "< Back", backX + BACK_BUTTON_WIDTH / 2, backY + 5, TEXT_PRIMARY);
        
        // Title: "Player's Stall"
        String title = selectedSellerName + "'s Stall";
        // Truncation starts once the title is wider than width - 80. It is then cut to width - 90
        // before "..." is appended, which leaves room for the ellipsis. At width 300, that means
        // titles over 220px are cut to 210px.
        if (font.m_92895_(title) > width - BACK_BUTTON_WIDTH - 20) {
            title = font.m_92834_(title, width - BACK_BUTTON_WIDTH - 30) + "...";
        }
        int titleX = x + BACK_BUTTON_WIDTH + 12;
        gfx.m_280056_(font, title, titleX, y + 7, TEXT_PRIMARY, false);
        
        // Item count
        String countText = filteredSellerEntries.size() + " item" + (filteredSellerEntries.size() != 1 ? "s" : "");
        int countX = x + width - font.m_92895_(countText) - 6;
        gfx.m_280056_(font, countText, countX, y + 7, TEXT_MUTED, false);
        
        // Item grid
        int contentY = y + HEADER_HEIGHT + 4;
        
        // Cleared every detail frame and set only for a slot that is drawn and under the mouse.
        // mouseClicked acts on this value, so a click hits whatever was hovered in the last
        // rendered frame.
        hoveredEntry = null;
        
        if (filteredSellerEntries.isEmpty()) {
            // Empty state
            String emptyMsg = "No items in this stall";
            int msgX = x + (width - font.m_92895_(emptyMsg)) / 2;
            int msgY = y + height / 2;
            gfx.m_280056_(font, emptyMsg, msgX, msgY, TEXT_MUTED, false);
        } else {
            // Render entries as a simple slot grid
            int gridStartX = x + 4;
            int adjustedStartY = contentY - detailScrollOffset;
            // Clips the grid below the header, as the list view does, so partly scrolled rows
            // stay off the header. Paired with the call after the loop.
            gfx.m_280588_(x, contentY, x + width, y + height);
            
            for (int i = 0; i < filteredSellerEntries.size(); i++) {
                MarketEntryView entry = filteredSellerEntries.get(i);
                
                int row = i / ITEM_COLS;
                int col = i % ITEM_COLS;
                
                int slotX = gridStartX + col * (ITEM_SLOT_SIZE + 2);
                int slotY = adjustedStartY + row * (ITEM_SLOT_SIZE + 2);
                
                // Skip if not visible
                if (slotY + ITEM_SLOT_SIZE < contentY || slotY > y + height) {
                    continue;
                }
                
                // Check hover
                boolean isHovered = mouseX >= slotX && mouseX < slotX + ITEM_SLOT_SIZE &&
                                  mouseY >= slotY && mouseY < slotY + ITEM_SLOT_SIZE &&
                                  mouseY >= contentY && mouseY < y + height;
                
                if (isHovered) {
                    hoveredEntry = entry;
                }
                
                // Render slot
                int slotBg = isHovered ? SLOT_HOVER : SLOT_BG;
                gfx.m_280509_(slotX, slotY, slotX + ITEM_SLOT_SIZE, slotY + ITEM_SLOT_SIZE, slotBg);
                gfx.m_280509_(slotX, slotY, slotX + ITEM_SLOT_SIZE, slotY + 1, SLOT_BORDER);
                gfx.m_280509_(slotX, slotY + ITEM_SLOT_SIZE - 1, slotX + ITEM_SLOT_SIZE, slotY + ITEM_SLOT_SIZE, SLOT_BORDER);
                gfx.m_280509_(slotX, slotY, slotX + 1, slotY + ITEM_SLOT_SIZE, SLOT_BORDER);
                gfx.m_280509_(slotX + ITEM_SLOT_SIZE - 1, slotY, slotX + ITEM_SLOT_SIZE, slotY + ITEM_SLOT_SIZE, SLOT_BORDER);
                
                // Render item scaled up from 16px, centered slightly above the quantity text
                if (!entry.getDisplayStack().m_41619_()) {
                    int inset = 2; // pixels from each edge of the slot
                    int desiredIconSize = ITEM_SLOT_SIZE - inset * 2; // 32
                    // The 32 computed above is clamped to 20, so scale is 20/16 = 1.25. In a 36px
                    // slot the icon sits 8px in from the left and 4px from the top. The -4 below
                    // lifts it clear of the quantity text.
                    int iconSize = Math.max(14, Math.min(20, desiredIconSize)); // clamp between 14..20
                    float scale = iconSize / 16.0f;

                    int iconX = slotX + (ITEM_SLOT_SIZE - iconSize) / 2;
                    int iconY = slotY + (ITEM_SLOT_SIZE - iconSize) / 2 - 4;
                    
                    gfx.m_280168_().m_85836_();
                    gfx.m_280168_().m_252880_(iconX, iconY, 0);
                    gfx.m_280168_().m_85841_(scale, scale, 1.0f);
                    gfx.m_280480_(entry.getDisplayStack(), 0, 0);
                    gfx.m_280168_().m_85849_();
                }
                
                // Render quantity
                int qty = entry.getAvailableQty();
                // Quantities above 999 are capped in the label so the text fits inside the 36px
                // slot.
                String qtyStr = qty > 999 ? "999+" : String.valueOf(qty);
                int qtyX = slotX + ITEM_SLOT_SIZE - font.m_92895_(qtyStr) - 2;
                int qtyY = slotY + ITEM_SLOT_SIZE - 10;
                gfx.m_280056_(font, qtyStr, qtyX, qtyY, TEXT_SECONDARY, false);
            }
            gfx.m_280618_();
        }
    }
    
    /**
     * Renders tooltips for stall cards or item details.
     * Called separately after main render.
     */
    public void renderTooltipsExternal(GuiGraphics gfx, int mouseX, int mouseY) {
        if (viewMode == ViewMode.STALL_LIST) {
            for (StallCardWidget card : stallCards) {
                card.renderTooltip(gfx, mouseX, mouseY);
            }
        }
        
        if (viewMode == ViewMode.STALL_DETAIL && hoveredEntry != null) {
            // Render item tooltip with high z-index to be on top
            gfx.m_280168_().m_85836_();
            // The tooltip is pushed to z 500 and depth testing is turned off while it draws. This
            // keeps it above item icons rendered earlier in the frame. Depth testing is turned
            // back on before the pose is popped.
            gfx.m_280168_().m_252880_(0, 0, 500);
            
            RenderSystem.disableDepthTest();
            gfx.m_280153_(font, hoveredEntry.getDisplayStack(), mouseX + 8, mouseY + 8);
            RenderSystem.enableDepthTest();
            
            gfx.m_280168_().m_85849_();
        }
    }
    
    /**
     * Handles mouse click events.
     * 
     * @return true if click was handled
     */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the primary button is handled. All other buttons fall through to the caller.
        if (button != 0) return false;
        
        // Check if click is within bounds
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        
        if (viewMode == ViewMode.STALL_LIST) {
            // Check stall card clicks
            for (StallCardWidget card : stallCards) {
                if (mouseY >= y + HEADER_HEIGHT && card.mouseClicked(mouseX, mouseY, button)) {
                    LOGGER.debug("[StallOverlay] Stall card clicked: {}", card.getStallInfo().getPlayerName());
                    // The external callback runs before the local switch to detail mode, so it
                    // sees the overlay still in list mode.
                    onStallSelected.accept(card.getSellerId());
                    showStallDetail(card.getSellerId(), card.getStallInfo().getPlayerName());
                    return true;
                }
            }
        } else {
            // STALL_DETAIL mode - check back button
            int backX = x + 4;
            int backY = y + 3;
            if (mouseX >= backX && mouseX < backX + BACK_BUTTON_WIDTH &&
                mouseY >= backY && mouseY < backY + BACK_BUTTON_HEIGHT) {
                LOGGER.debug("[StallOverlay] Back button clicked");
                // The callback runs before showStallList resets the selected seller and rebuilds
                // the cards.
                onBackToList.run();
                showStallList();
                return true;
            }
            
            // Check item clicks
            if (hoveredEntry != null) {
                LOGGER.debug("[StallOverlay] Item clicked: {}", hoveredEntry.getDisplayStack().m_41786_().getString());
                onItemSelected.accept(hoveredEntry);
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Handles mouse scroll events.
     * 
     * @return true if scroll was handled
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        if (mouseX < x || mouseX >= x + width || mouseY < y || mouseY >= y + height) {
            return false;
        }
        
        if (viewMode == ViewMode.STALL_LIST) {
            // Scroll stall cards
            int cardsPerRow = Math.max(1, (width - 20) / 120);
            // Rows are rounded up so a partial last row still counts. For example, 7 cards at 2
            // per row gives 4 rows and 400px of content. Max scroll is that minus the visible
            // height, floored at 0.
            int totalRows = (int) Math.ceil((double) stallCards.size() / cardsPerRow);
            int contentHeight = totalRows * 100;
            int visibleHeight = height - HEADER_HEIGHT - 8;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            
            // A positive delta (wheel up) lowers the offset. Each unit moves 20px, and fractional
            // deltas are truncated after scaling, so 0.5 moves 10px.
            scrollOffset -= (int)(delta * SCROLL_AMOUNT);
            scrollOffset = Math.max(0, Math.min(scrollOffset, maxScroll));
            
            // Rebuild cards with new offset
            rebuildStallCards();
            return true;
        } else {
            // Scroll detail view
            int totalRows = (int) Math.ceil((double) filteredSellerEntries.size() / ITEM_COLS);
            int contentHeight = totalRows * (ITEM_SLOT_SIZE + 2);
            int visibleHeight = height - HEADER_HEIGHT - 8;
            int maxScroll = Math.max(0, contentHeight - visibleHeight);
            
            // Same clamping as the list view, using 38px rows (36px slot plus 2px gap) and 5
            // columns.
            detailScrollOffset -= (int)(delta * SCROLL_AMOUNT);
            detailScrollOffset = Math.max(0, Math.min(detailScrollOffset, maxScroll));
            return true;
        }
    }
    
    /**
     * Gets the current view mode.
     */
    public ViewMode getViewMode() {
        return viewMode;
    }
    
    /**
     * Gets the selected seller ID (null if in list mode).
     */
    public UUID getSelectedSellerId() {
        return selectedSellerId;
    }
    
    /**
     * Checks if the overlay is currently active (any mode).
     */
    public boolean isActive() {
        return true; // Always active when visible
    }
    
    /**
     * Forces a refresh of the current view.
     */
    public void refresh() {
        if (viewMode == ViewMode.STALL_LIST) {
            rebuildStallCards();
        } else {
            // With no seller selected this just empties the detail list.
            rebuildFilteredEntries();
        }
    }
}
