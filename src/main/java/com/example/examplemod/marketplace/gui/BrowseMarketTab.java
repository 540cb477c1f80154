package com.example.examplemod.marketplace.gui;

import com.example.examplemod.client.ClientSoldStatsCache;
import com.example.examplemod.marketplace.gui.widget.AggregatedListing;
import com.example.examplemod.marketplace.gui.widget.CategoryIconRail;
import com.example.examplemod.marketplace.gui.widget.CategoryMatcher;
import com.example.examplemod.marketplace.gui.widget.ItemFocusWidget;
import com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker;
import com.example.examplemod.marketplace.gui.widget.MarketEntryView;
import com.example.examplemod.marketplace.gui.widget.MarketGridWidget;
import com.example.examplemod.marketplace.gui.widget.MarketScrollBarWidget;
import com.example.examplemod.marketplace.gui.widget.SellerListingsWidget;
import com.example.examplemod.marketplace.gui.widget.StallBrowseOverlay;
import com.example.examplemod.marketplace.gui.widget.TransactionPanelWidget;
import com.example.examplemod.network.BuyOrderC2S;
import com.example.examplemod.network.MultiSellerPurchaseC2S;
import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestBrowseDataC2S;
import com.example.examplemod.network.RequestCreditsC2S;
import com.example.examplemod.network.SyncBrowseDataS2C;
import com.example.examplemod.network.SyncCreditsS2C;
import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.slf4j.Logger;

/**
 * Browse market tab with aggregated item listings and seller details.
 * Uses AggregatedListing model to group multiple sellers by item.
 */
public class BrowseMarketTab extends MarketScreenTab {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Player player;

    // Column 1 widgets (Categories + Grid)
    private CategoryIconRail categoryRail;
    private MarketGridWidget gridWidget;
    private MarketScrollBarWidget scrollBarWidget;
    private ItemFocusWidget itemFocusWidget;
    private TransactionPanelWidget transactionWidget;
    private SellerListingsWidget sellerListingsWidget;
    private StallBrowseOverlay stallOverlay;

    // State
    private boolean stallsViewActive = false;
    private List<AggregatedListing> cachedAggregatedListings = new ArrayList<>();
    private AggregatedListing selectedAggregatedListing = null;
    private AggregatedListing.ListingRow selectedListingRow = null;
    /**
     * Non-empty only after an item is picked inside a stall and at least one of that seller's rows
     * matches. While set, it narrows the available quantity, the panel's seller rows and the stall
     * multi-order purchase. A grid selection clears it.
     */
    private List<AggregatedListing.ListingRow> stallFilteredRows = new ArrayList<>(); // Stores filtered rows from stall view
    private CategoryIconRail.Category activeCategory = CategoryIconRail.Category.ALL;
    private long playerCredits = 0;

    // Track data changes for efficient updates
    private int lastKnownOrderCount = -1;
    /**
     * Both markers start at -1, so the first check always reloads, because an order count is never
     * negative.
     */
    private long lastKnownSyncVersion = -1;

    public BrowseMarketTab(int x, int y, int width, int height, Player player, Font font) {
        super(x, y, width, height, font);
        this.player = player;
    }

    public void initWidgets(MarketLayout layout) {
        // For 3-column layout: MarketGridWidget is in column 1 (left)
        int col1Y = layout.contentY;
        int col1Height = layout.contentH;

        // Category rail (vertical icons, left of grid)
        categoryRail = new CategoryIconRail(
                layout.categoryRailX, col1Y,
                layout.categoryRailW, col1Height,
                font,
                this::onCategorySelected
        );

        // Grid (center of column 1)
        gridWidget = new MarketGridWidget(
                layout.leftColX, col1Y,
                layout.leftColW, col1Height,
                layout.gridSlotSize, layout.gridColumns,
                this::onAggregatedListingSelected,
                this::getFilteredAggregatedEntries,
                font
        );

        // Scroll bar (right edge of column 1)
        scrollBarWidget = new MarketScrollBarWidget(
                layout.leftColX + layout.leftColW + 2, col1Y,
                col1Height,
                gridWidget::getTotalRows,
                gridWidget::getVisibleRows,
                gridWidget::getScrollRow,
                gridWidget::setScrollRow
        );

        // Stall browsing overlay - covers just the grid area
        stallOverlay = new StallBrowseOverlay(
                layout.leftColX, col1Y,
                layout.leftColW, col1Height,
                font,
                this::onStallSelected,
                this::onStallItemSelected,
                this::onStallBackToList
        );

        // COLUMN 2: Item details + Seller listings (only if col2 is visible)
        if (layout.centerColVisible) {
            int col2Y = layout.contentY;
            // Example: col1Height 200 gives a 95-high focus widget and a 10-pixel gap. The
            // listings then start at y+105 with height 95, together filling exactly 200.
            int col2Height = col1Height / 2 - 5; // Top half

            itemFocusWidget = new ItemFocusWidget(
                    layout.centerColX, col2Y,
                    layout.centerColW, col2Height,
                    font,
                    () -> selectedAggregatedListing != null ?
                            new MarketEntryView(
                                    selectedAggregatedListing.getDisplayStack(),
                                    selectedAggregatedListing.getDisplayStack().m_41786_(),
                                    selectedAggregatedListing.getMinPrice(),
                                    selectedAggregatedListing.getTotalAvailable(),
                                    null,
                                    null,
                                    selectedAggregatedListing.getItemKey()
                            ) : null
            );

            // Seller listings (bottom half of column 2)
            int col2ListingsY = col2Y + col2Height + 10;
            int col2ListingsHeight = col1Height - col2Height - 10;

            sellerListingsWidget = new SellerListingsWidget(
                    layout.centerColX, col2ListingsY,
                    layout.centerColW, col2ListingsHeight,
                    font,
                    this::onListingRowSelected
            );
        }

        // Transaction panel spans full height in column 3 (or column 2+3 if col2 missing)
        int transX = layout.centerColVisible ? layout.rightColX : layout.centerColX;
        // Without column 2, the panel starts at the center column and spans center, gutter and
        // right. Example: 120 + 6 + 150 = 276.
        int transW = layout.centerColVisible ? layout.rightColW : (layout.centerColW + layout.rightColW + layout.gutter);

        // Debug log panel creation
        LOGGER.info("[Buy Debug] Creating TransactionPanelWidget at ({}, {}) size {}x{}",
            transX, layout.contentY, transW, col1Height);

        transactionWidget = new TransactionPanelWidget(
                transX, layout.contentY,
                transW, col1Height,
                font,
                () -> {
                    // The panel gets an entry only while both a listing and a row are selected.
                    // The unit price comes from the selected row; the quantity covers the whole
                    // item or the stall seller.
                    if (selectedListingRow != null && selectedAggregatedListing != null) {
                        // Calculate available quantity from seller view rows if in seller view mode
                        // Otherwise use the aggregated total
                        int availableQty;
                        // When the selection came from a stall, availability is only that seller's
                        // rows. Example: rows of 5 and 8 give 13, even if other sellers hold more.
                        if (!stallFilteredRows.isEmpty()) {
                            // In seller view mode - sum up quantities from filtered seller orders
                            availableQty = stallFilteredRows.stream()
                                    .mapToInt(AggregatedListing.ListingRow::getQty)
                                    .sum();
                        } else {
                            // Normal mode - use aggregated total across all sellers
                            availableQty = selectedAggregatedListing.getTotalAvailable();
                        }

                        // Create an entry view from selected row for compatibility
                        return new MarketEntryView(
                                selectedAggregatedListing.getDisplayStack(),
                                selectedAggregatedListing.getDisplayStack().m_41786_(),
                                selectedListingRow.getUnitPrice(),
                                availableQty,
                                null,
                                null,
                                selectedAggregatedListing.getItemKey()
                        );
                    }
                    return null;
                },
                this::onBuyClicked
        );
        // The tab only ever buys, so the panel is put in BUY mode once at creation.
        transactionWidget.setMode(TransactionPanelWidget.Mode.BUY);
        transactionWidget.setCreditsSupplier(() -> playerCredits);
        transactionWidget.setSellerListingsSupplier(() -> {
            if (selectedAggregatedListing == null) {
                return new ArrayList<>();
            }
            // If we're in seller view mode, return only the filtered rows from that seller
            // Otherwise return all rows
            if (!stallFilteredRows.isEmpty()) {
                // A copy is returned, so changes to the returned list never reach
                // stallFilteredRows.
                return new ArrayList<>(stallFilteredRows);
            } else {
                return selectedAggregatedListing.getRowsSortedByPrice();
            }
        });
    }

    /**
     * Get filtered entries for grid display.
     */
    private List<MarketEntryView> getFilteredAggregatedEntries() {
        // Check if browse data has changed and update if needed
        ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        long currentSyncVersion = MarketDataFreshnessTracker.getSyncVersion();

        // Reload if data changed (order count OR sync version changed)
        boolean needsReload = orders.size() != lastKnownOrderCount ||
                             currentSyncVersion != lastKnownSyncVersion;

        // This method is the grid's entry supplier, so the cache reload happens lazily whenever
        // the grid pulls entries. A change in either the order count or the sync version counts as
        // new data.
        if (needsReload) {
            LOGGER.info("[Browse Data] Data changed: orderCount {} -> {}, syncVersion {} -> {}, reloading listings",
                lastKnownOrderCount, orders.size(), lastKnownSyncVersion, currentSyncVersion);
            loadAggregatedListings();
            lastKnownOrderCount = orders.size();
            lastKnownSyncVersion = currentSyncVersion;

            // If we have a selected item, update its data to reflect the new quantities
            if (selectedAggregatedListing != null) {
                // The match is by item key, and the row is then reset to the cheapest. So a seller
                // row the player chose is dropped on every data change. The stall-side refresh
                // matches by order id instead.
                String selectedKey = selectedAggregatedListing.getItemKey();
                // Find the updated version of the selected item
                AggregatedListing refreshed = cachedAggregatedListings.stream()
                        .filter(a -> a.getItemKey().equals(selectedKey))
                        .findFirst()
                        .orElse(null);

                if (refreshed != null) {
                    selectedAggregatedListing = refreshed;
                    // Reset selected row to cheapest after refresh
                    selectedListingRow = refreshed.getCheapestRow();
                    // Update seller listings widget with fresh data
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(refreshed.getRowsSortedByPrice());
                    }
                } else {
                    // Item is now sold out, clear selection
                    selectedAggregatedListing = null;
                    selectedListingRow = null;
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(new ArrayList<>());
                    }
                    if (itemFocusWidget != null) {
                        itemFocusWidget.reset();
                    }
                }
            }
        }

        List<MarketEntryView> entries = new ArrayList<>();

        // Filter from cached aggregated listings
        for (AggregatedListing aggregated : cachedAggregatedListings) {
            // The temporary entry has price 0 and quantity 0, so category matching can only depend
            // on the stack.
            if (activeCategory != CategoryIconRail.Category.ALL) {
                // Create temporary MarketEntryView for category matching,
                // with placeholder price and quantity
                MarketEntryView tempEntry = new MarketEntryView(
                        aggregated.getDisplayStack(),
                        0L,
                        0
                );
                if (!CategoryMatcher.matchesCategory(tempEntry, activeCategory)) {
                    continue;
                }
            }

            // Convert AggregatedListing to MarketEntryView for grid display
            MarketEntryView entry = new MarketEntryView(
                    aggregated.getDisplayStack(),
                    aggregated.getDisplayStack().m_41786_(),
                    aggregated.getMinPrice(),
                    aggregated.getTotalAvailable(),
                    null,
                    aggregated.getItemKey()
            );
            entries.add(entry);
        }

        LOGGER.debug("Filtered {} aggregated entries for category {}", entries.size(), activeCategory.label);
        return entries;
    }

    /**
     * Load marketplace listings from the browse data cache and aggregate by item identity.
     */
    private void loadAggregatedListings() {
        // Orders with the same identity key merge into one listing, and the first such order's
        // stack becomes its display stack. Grid order follows HashMap iteration order, which is
        // unspecified.
        Map<String, AggregatedListing> aggregationMap = new HashMap<>();

        try {
            ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
            LOGGER.info("[Browse Data] Loading aggregated listings: {} orders in cache", orders.size());

            for (int i = 0; i < orders.size(); i++) {
                CompoundTag orderNbt = orders.m_128728_(i);
                try {
                    // Parse order data from our BuyOrder format
                    String itemId = orderNbt.m_128461_("itemId");
                    long pricePerUnit = orderNbt.m_128454_("pricePerUnit");
                    long quantity = orderNbt.m_128454_("quantity");
                    long filledQuantity = orderNbt.m_128454_("filledQuantity");
                    String orderId = orderNbt.m_128461_("orderId");
                    UUID sellerId = orderNbt.m_128342_("playerUUID");

                    // Calculate available quantity
                    int availableQty = (int)(quantity - filledQuantity);
                    LOGGER.info("[Browse Data] Order {}: {} - Total: {}, Filled: {}, Available: {}, Price: {}",
                        orderId.substring(0, 8), itemId, quantity, filledQuantity, availableQty, pricePerUnit);

                    if (availableQty <= 0) {
                        LOGGER.info("[Browse Data] Skipping order {} - fully filled", orderId.substring(0, 8));
                        continue; // Skip fully filled orders
                    }

                    // Create ItemStack from NBT if available, otherwise fallback to ID
                    ItemStack displayStack = createItemStackFromOrder(orderNbt, itemId);

                    // Create identity key for grouping
                    String itemKey = ItemStackIdentity.getIdentityKey(displayStack);

                    // Get or create aggregated listing using the identity key
                    AggregatedListing aggregated = aggregationMap.get(itemKey);
                    if (aggregated == null) {
                        aggregated = new AggregatedListing(displayStack, itemKey);
                        aggregationMap.put(itemKey, aggregated);
                        LOGGER.info("[Browse Data] Created new aggregation for {} (fingerprint: {})",
                            itemId, ItemStackIdentity.getFingerprint(displayStack));
                    }

                    // Add this listing to the aggregation
                    String sellerName = orderNbt.m_128441_("playerName") ?
                        orderNbt.m_128461_("playerName") : "Unknown";

                    // Truncate seller name if too long
                    if (sellerName.length() > 12) {
                        // Names longer than 12 characters go through m_92834_ with width 80, then
                        // "..." is appended.
                        sellerName = font.m_92834_(sellerName, 80) + "...";
                    }

                    aggregated.addListing(sellerName, availableQty, pricePerUnit, orderId, sellerId);
                    LOGGER.debug("Added listing: {} x{} at {} per unit from {}",
                        itemId, availableQty, pricePerUnit, sellerName);

                } catch (Exception e) {
                    // A bad order is logged and skipped; the remaining orders still load.
                    LOGGER.warn("Failed to process order NBT at index {}: {}", i, e.getMessage());
                }
            }
        } catch (Exception e) {
            // Even if this outer catch fires, listings aggregated before the failure are still
            // cached below.
            LOGGER.warn("Failed to load aggregated marketplace listings: {}", e.getMessage());
        }

        // The list is replaced rather than modified in place, so the cache always holds the latest
        // load, which may be empty.
        cachedAggregatedListings = new ArrayList<>(aggregationMap.values());
        LOGGER.debug("Cached {} aggregated listings after loading", cachedAggregatedListings.size());
    }

    /**
     * Create an ItemStack from an item ID string.
     */
    private ItemStack createItemStackFromId(String itemId) {
        try {
            Minecraft minecraft = Minecraft.m_91087_();
            // When f_91073_ is null the registry cannot be reached, so the same fallback stack as
            // for an unknown id is returned.
            if (minecraft.f_91073_ == null) {
                LOGGER.warn("Level is null, cannot get item registry");
                return new ItemStack(Items.f_42127_);
            }

            Registry<Item> registry = minecraft.f_91073_.m_9598_()
                    .m_175515_(Registries.f_256913_);

            // A malformed id throws here and is caught below, giving the same fallback stack as an
            // unknown id.
            ResourceLocation location = new ResourceLocation(itemId);

            // Look up the item and wrap it in a stack, falling back to air
            Optional<Item> item = registry
                    .m_6612_(location);

            return item
                    .map(ItemStack::new)
                    .orElse(new ItemStack(Items.f_42127_));
        } catch (Exception e) {
            LOGGER.warn("Failed to parse item ID '{}': {}", itemId, e.getMessage());
            return new ItemStack(Items.f_42127_);
        }
    }

    /**
     * Create an ItemStack from order NBT data (preferred method).
     * Falls back to creating from ID if itemStackNBT is not available.
     */
    private ItemStack createItemStackFromOrder(CompoundTag orderNbt, String itemId) {
        try {
            // Check if we have the full ItemStack NBT
            if (orderNbt.m_128441_("itemStackNBT")) {
                CompoundTag storedNBT = orderNbt.m_128469_("itemStackNBT");
                if (!storedNBT.m_128456_()) {
                    ItemStack parsed = ItemStack.m_41712_(storedNBT);
                    if (!parsed.m_41619_()) {
                        return parsed;
                    }
                }
            }

            // Fallback: create from ID
            return createItemStackFromId(itemId);
        } catch (Exception e) {
            LOGGER.warn("Failed to parse ItemStack NBT for '{}': {}", itemId, e.getMessage());
            return createItemStackFromId(itemId);
        }
    }

    /**
     * Called when a category is selected in the rail.
     */
    private void onCategorySelected(CategoryIconRail.Category category) {
        // Any category change drops the current selection. Only STALLS switches column 1 to the
        // stall overlay.
        activeCategory = category;
        selectedAggregatedListing = null;
        selectedListingRow = null;

        // Clear grid selection to avoid index mismatch after filter change
        if (gridWidget != null) {
            gridWidget.clearSelection();
        }

        // Clear seller listings when changing categories
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }

        // Switch between stall view and normal grid
        if (category == CategoryIconRail.Category.STALLS) {
            stallsViewActive = true;
            if (stallOverlay != null) {
                stallOverlay.showStallList();
            }
            LOGGER.debug("Switched to STALLS view mode");
        } else {
            stallsViewActive = false;
            LOGGER.debug("Category selected: {}", category.label);
        }
    }

    /**
     * Called when a stall is selected from the left panel.
     */
    private void onStallSelected(UUID sellerId) {
        LOGGER.debug("[Stalls] Stall selected for seller: {}", sellerId);
    }

    /**
     * Called when an item is clicked in the right panel.
     * This selects the item and shows it in the transaction panel (middle top),
     * just like it does in normal market view mode.
     */
    private void onStallItemSelected(MarketEntryView entry) {
        LOGGER.debug("[Stalls] Item selected from stall: {}", entry.getDisplayStack().m_41786_().getString());

        // Refresh aggregated listings before selection to ensure we have latest data
        ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        long currentSyncVersion = MarketDataFreshnessTracker.getSyncVersion();
        // This uses the same change check as the grid supplier, so the lookup below runs against
        // the current sync.
        if (orders.size() != lastKnownOrderCount || currentSyncVersion != lastKnownSyncVersion) {
            LOGGER.debug("[Stalls] Refreshing aggregated listings before selection");
            loadAggregatedListings();
            lastKnownOrderCount = orders.size();
            lastKnownSyncVersion = currentSyncVersion;
        }

        // Find the aggregated listing from cache by itemKey or orderId
        String entryId = entry.getEntryId();
        // The entry id may be an item key or an order id, so both are tried. The first listing
        // matching either one wins.
        selectedAggregatedListing = cachedAggregatedListings.stream()
                .filter(agg -> {
                    // Check itemKey match
                    if (agg.getItemKey().equals(entryId)) return true;
                    // Check orderId match in any row
                    for (AggregatedListing.ListingRow row : agg.getRowsSortedByPrice()) {
                        if (row.getOrderId().equals(entryId)) return true;
                    }
                    return false;
                })
                .findFirst()
                .orElse(null);

        if (selectedAggregatedListing != null) {
            // Get current stall seller
            UUID stallSellerId = stallOverlay != null ? stallOverlay.getSelectedSellerId() : null;

            // Filter rows if in stall mode
            List<AggregatedListing.ListingRow> relevantRows;
            // If no row matches the seller, stallFilteredRows stays empty and selectedListingRow
            // becomes null. The panel then shows no entry, and the seller-rows supplier falls back
            // to all rows.
            if (stallSellerId != null) {
                // Filter to only this seller's rows
                relevantRows = selectedAggregatedListing.getRowsSortedByPrice().stream()
                    .filter(row -> stallSellerId.equals(row.getSellerId()))
                    .collect(Collectors.toList());
                LOGGER.debug("[Stalls] Filtered to {} rows from stall seller {}", relevantRows.size(), stallSellerId);
                // Store the filtered rows so we can buy from all of this seller's orders
                stallFilteredRows = new ArrayList<>(relevantRows);
            } else {
                relevantRows = selectedAggregatedListing.getRowsSortedByPrice();
                // Clear filtered rows when not in stall mode
                stallFilteredRows.clear();
            }

            // Set the selected listing row to the one that was clicked (find by orderId)
            selectedListingRow = relevantRows.stream()
                    .filter(row -> row.getOrderId().equals(entryId))
                    .findFirst()
                    .orElse(relevantRows.isEmpty() ? null : relevantRows.get(0));

            // Update the seller listings widget with the rows for this item
            if (sellerListingsWidget != null) {
                sellerListingsWidget.setListings(relevantRows);
            }

            // Reset transaction and focus state
            if (transactionWidget != null) {
                transactionWidget.reset();
            }
            if (itemFocusWidget != null) {
                itemFocusWidget.reset();
            }

            LOGGER.debug("[Stalls] Passed item to existing transaction system: {} @ {} per unit",
                selectedAggregatedListing.getDisplayStack().m_41786_().getString(),
                selectedListingRow != null ? selectedListingRow.getUnitPrice() : 0L);
        } else {
            LOGGER.warn("[Stalls] Could not find aggregated listing for selected item");
        }
    }

    /**
     * Called when back button is clicked in the right panel.
     */
    private void onStallBackToList() {
        LOGGER.debug("[Stalls] Back to stall list");
        selectedAggregatedListing = null;
        selectedListingRow = null;

        // Clear seller listings widget
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }
        if (itemFocusWidget != null) {
            itemFocusWidget.reset();
        }
    }

    /**
     * Check for data changes and refresh the currently selected item if needed.
     * This ensures we always show accurate available quantities.
     */
    private void refreshSelectedItemIfDataChanged() {
        // Only called from renderContent while the stall view is active. In grid view, refreshing
        // happens through getFilteredAggregatedEntries.
        ListTag orders = SyncBrowseDataS2C.ClientBrowseDataCache.getOrders();
        long currentSyncVersion = MarketDataFreshnessTracker.getSyncVersion();

        boolean needsReload = orders.size() != lastKnownOrderCount ||
                             currentSyncVersion != lastKnownSyncVersion;

        if (needsReload) {
            LOGGER.debug("[Stalls] Data changed, refreshing aggregated listings");
            loadAggregatedListings();
            lastKnownOrderCount = orders.size();
            lastKnownSyncVersion = currentSyncVersion;

            // If we have a selected item, update its data
            if (selectedAggregatedListing != null && selectedListingRow != null) {
                // Unlike the grid refresh, this keeps the player's row by order id. It falls back
                // to the cheapest row only once that order is gone.
                String selectedOrderId = selectedListingRow.getOrderId();

                // Find updated version of the selected item
                AggregatedListing refreshed = cachedAggregatedListings.stream()
                        .filter(agg -> agg.getRowsSortedByPrice().stream()
                                .anyMatch(row -> row.getOrderId().equals(selectedOrderId)))
                        .findFirst()
                        .orElse(null);

                if (refreshed != null) {
                    selectedAggregatedListing = refreshed;

                    // In a stall, keep only the stall seller's rows, as the item-click path does
                    UUID stallSellerId = stallOverlay != null ? stallOverlay.getSelectedSellerId() : null;
                    List<AggregatedListing.ListingRow> relevantRows = refreshed.getRowsSortedByPrice().stream()
                            .filter(row -> stallSellerId == null || stallSellerId.equals(row.getSellerId()))
                            .collect(Collectors.toList());
                    if (stallSellerId != null) {
                        stallFilteredRows = new ArrayList<>(relevantRows);
                    }

                    // Update selected row to the matching order
                    selectedListingRow = relevantRows.stream()
                            .filter(row -> row.getOrderId().equals(selectedOrderId))
                            .findFirst()
                            .orElse(refreshed.getCheapestRow());

                    // Update seller listings widget
                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(relevantRows);
                    }

                    LOGGER.debug("[Stalls] Refreshed selected item: now {} available",
                            refreshed.getTotalAvailable());
                } else {
                    // Item is sold out, clear selection
                    LOGGER.debug("[Stalls] Selected item sold out, clearing selection");
                    // The selection clears when no listing still contains the selected order.
                    selectedAggregatedListing = null;
                    selectedListingRow = null;

                    if (sellerListingsWidget != null) {
                        sellerListingsWidget.setListings(new ArrayList<>());
                    }
                    if (itemFocusWidget != null) {
                        itemFocusWidget.reset();
                    }
                    if (transactionWidget != null) {
                        transactionWidget.reset();
                    }
                }
            }
        }
    }

    /**
     * Called when an aggregated listing is selected from the grid.
     */
    private void onAggregatedListingSelected(MarketEntryView entry) {
        // Find the aggregated listing using itemKey (stored as the entry id)
        selectedAggregatedListing = cachedAggregatedListings.stream()
                .filter(agg -> agg.getItemKey().equals(entry.getEntryId()))
                .findFirst()
                .orElse(null);

        if (selectedAggregatedListing != null) {
            // Grid selection is not tied to a stall seller
            stallFilteredRows.clear();

            // Auto-select the cheapest listing by default
            selectedListingRow = selectedAggregatedListing.getCheapestRow();

            // Update seller listings widget
            if (sellerListingsWidget != null) {
                sellerListingsWidget.setListings(selectedAggregatedListing.getRowsSortedByPrice());
            }

            // Reset transaction
            transactionWidget.reset();
            if (itemFocusWidget != null) {
                itemFocusWidget.reset();
            }

            // Refresh data from server
            NetworkHandler.sendToServer(new RequestBrowseDataC2S());
            NetworkHandler.sendToServer(new RequestCreditsC2S());

            LOGGER.debug("Aggregated listing selected: {} with {} sellers",
                    selectedAggregatedListing.getDisplayStack().m_41786_().getString(),
                    selectedAggregatedListing.getRowsSortedByPrice().size());
        }
    }

    /**
     * Called when a listing row is selected in the middle column.
     */
    private void onListingRowSelected(AggregatedListing.ListingRow row) {
        selectedListingRow = row;
        transactionWidget.reset();
        LOGGER.debug("Selected listing row: {} x{} at {} per unit",
                row.getSellerName(), row.getQty(), row.getUnitPrice());
    }

    /**
     * Called when buy button is clicked in the transaction panel.
     */
    private void onBuyClicked() {
        LOGGER.info("[Buy Debug] onBuyClicked called");

        // Both selections must be set and the quantity must be positive. Otherwise nothing is sent
        // and no refresh is requested.
        if (selectedListingRow == null) {
            LOGGER.warn("[Buy Debug] No listing row selected!");
            return;
        }
        if (selectedAggregatedListing == null) {
            LOGGER.warn("[Buy Debug] No aggregated listing selected!");
            return;
        }

        int qty = transactionWidget.getQuantity();
        if (qty <= 0) {
            LOGGER.warn("[Buy Debug] Invalid quantity: {}", qty);
            return;
        }

        // Check if we're in stall mode (single seller focused)
        UUID stallSellerId = stallOverlay != null ? stallOverlay.getSelectedSellerId() : null;
        // Stall mode needs two things: a seller picked in the overlay and the STALLS category
        // active. A seller id still held by the overlay after the category changes does not count.
        boolean isInStallMode = stallSellerId != null && activeCategory == CategoryIconRail.Category.STALLS;

        // Determine if this is a multi-seller purchase
        // Only use multi-seller if:
        // 1. NOT in stall mode
        // 2. Requested quantity reaches the selected seller's quantity
        // 3. More is available in total than the selected seller has
        int selectedSellerQty = selectedListingRow.getQty();
        // Worked example: the selected row holds 10 and all sellers together hold 25. A request of
        // 10 or more goes multi-seller, while 9 stays on the single selected order. If the
        // selected row holds everything (row 25, total 25), the single-order path is used even for
        // 25.
        boolean isMultiSeller = !isInStallMode &&
                               qty >= selectedSellerQty &&
                               selectedAggregatedListing.getTotalAvailable() > selectedSellerQty;

        LOGGER.info("[Buy Logic] Requested: {}, Selected seller has: {}, Total available: {}, In stall mode: {}, Using multi-seller: {}",
                qty, selectedSellerQty, selectedAggregatedListing.getTotalAvailable(), isInStallMode, isMultiSeller);

        if (isMultiSeller) {
            // Multi-seller purchase: use price limit set to highest price among all sellers
            long maxPrice = selectedAggregatedListing.getRowsSortedByPrice().stream()
                    .mapToLong(row -> row.getUnitPrice())
                    .max()
                    .orElse(selectedListingRow.getUnitPrice());

            // Get the plain item ID without NBT tags; the itemKey includes NBT data
            // and would not be a valid item ID for the server
            String plainItemId = BuiltInRegistries.f_257033_.m_7981_(
                selectedAggregatedListing.getDisplayStack().m_41720_()
            ).toString();

            LOGGER.info("[Buy Debug] Multi-seller purchase - Item: {}, Qty: {}, MaxPrice: {}",
                    plainItemId, qty, maxPrice);

            try {
                NetworkHandler.sendToServer(new MultiSellerPurchaseC2S(
                        plainItemId,
                        qty,
                        maxPrice
                ));
                LOGGER.info("[Buy Debug] Multi-seller packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send multi-seller packet", e);
            }
        } else if (isInStallMode && !stallFilteredRows.isEmpty() && qty > selectedListingRow.getQty()) {
            // Stall mode with quantity spanning multiple orders from SAME seller

            // First verify credits for total amount
            long totalCost = 0;
            // This branch runs only in stall mode, when the quantity exceeds the selected row.
            // Cost is built by walking stallFilteredRows in price order, one seller only. Example:
            // rows 5 @ 10 and 8 @ 12 with qty 9 give 5×10 + 4×12 = 98.
            int remaining = qty;

            for (AggregatedListing.ListingRow row : stallFilteredRows) {
                int takeFromRow = Math.min(remaining, row.getQty());
                totalCost += (takeFromRow * row.getUnitPrice());
                remaining -= takeFromRow;
                if (remaining <= 0) break;
            }

            // playerCredits is refreshed from the cache on every frame. On a shortfall nothing is
            // sent, and the refresh requests at the end of this method are skipped too.
            if (playerCredits < totalCost) {
                if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    localPlayer.m_5661_(
                            Component.m_237113_("Sorry, you don't have enough credits for this purchase!")
                                    .m_130940_(ChatFormatting.RED),
                            false
                    );
                    localPlayer.m_5661_(
                            Component.m_237113_("Need: " + totalCost + " cr | Have: " + playerCredits + " cr")
                                    .m_130940_(ChatFormatting.YELLOW),
                            false
                    );
                }
                return;
            }

            // Split quantity across all orders from the same seller
            LOGGER.info("[Buy Debug] Stall multi-order purchase - {} orders from same seller, total cost: {}",
                stallFilteredRows.size(), totalCost);

            // The send loop repeats the split of the cost loop and sends one BuyOrderC2S per row.
            // A failed send is logged and later rows are still sent. Any quantity beyond the
            // seller's total is never requested.
            remaining = qty;
            for (AggregatedListing.ListingRow row : stallFilteredRows) {
                if (remaining <= 0) break;

                int takeFromRow = Math.min(remaining, row.getQty());

                try {
                    NetworkHandler.sendToServer(new BuyOrderC2S(row.getOrderId(), takeFromRow));
                    LOGGER.info("[Buy Debug] Sent buy for {} from order {}", takeFromRow, row.getOrderId());
                } catch (Exception e) {
                    LOGGER.error("[Buy Debug] Failed to send stall multi-order packet", e);
                }

                remaining -= takeFromRow;
            }
        } else {
            // Single order purchase
            // Verify credits one more time before sending packet
            long unitPrice = selectedListingRow.getUnitPrice();
            // An int quantity times a long unit price is computed in long. Example: 3 × 150 = 450.
            long totalPrice = qty * unitPrice;

            if (playerCredits < totalPrice) {
                // Show purchase denied message
                if (player instanceof LocalPlayer) {
                    LocalPlayer localPlayer = (LocalPlayer) player;
                    localPlayer.m_5661_(
                            Component.m_237113_("Sorry, you don't have enough credits for this purchase!")
                                    .m_130940_(ChatFormatting.RED),
                            false
                    );
                    localPlayer.m_5661_(
                            Component.m_237113_("Need: " + totalPrice + " cr | Have: " + playerCredits + " cr")
                                    .m_130940_(ChatFormatting.YELLOW),
                            false
                    );
                }
                return;
            }

            LOGGER.info("[Buy Debug] Single order purchase - Item: {}, Seller: {}, OrderId: {}, Qty: {}, Unit Price: {}, Total: {}",
                    selectedAggregatedListing.getDisplayStack().m_41786_().getString(),
                    selectedListingRow.getSellerName(),
                    selectedListingRow.getOrderId(),
                    qty,
                    unitPrice,
                    totalPrice);

            try {
                NetworkHandler.sendToServer(new BuyOrderC2S(selectedListingRow.getOrderId(), qty));
                LOGGER.info("[Buy Debug] Single order packet sent successfully");
            } catch (Exception e) {
                LOGGER.error("[Buy Debug] Failed to send single order packet", e);
            }
        }

        // Force sync marketplace data after purchase attempt
        LOGGER.info("[Buy Debug] Forcing market data refresh after purchase attempt");
        // Every path that reaches this point sends these requests, including one whose packet send
        // failed. Only the early returns above skip them.
        NetworkHandler.sendToServer(new RequestBrowseDataC2S());
        NetworkHandler.sendToServer(new RequestCreditsC2S());

        // Invalidate sold stats cache for this item so it updates after the purchase
        if (selectedAggregatedListing != null) {
            String baseKey = ItemStackIdentity.getBaseIdentityKey(selectedAggregatedListing.getDisplayStack());
            // No invalidation happens for a null or empty base key, or for the literal "empty".
            if (baseKey != null && !baseKey.isEmpty() && !baseKey.equals("empty")) {
                ClientSoldStatsCache.invalidate(baseKey);
                LOGGER.info("[SoldStats] Invalidated cache for {} after purchase", baseKey);
            }
        }
    }

    @Override
    public void onTabActivated() {
        // Browse data is requested here, but the listings reload only when a later poll sees the
        // order count or sync version change.
        LOGGER.debug("Browse tab activated - requesting fresh browse data from server");
        // Request fresh browse data from server
        NetworkHandler.sendToServer(new RequestBrowseDataC2S());

        // Clear any previous selection
        selectedAggregatedListing = null;
        selectedListingRow = null;
        if (gridWidget != null) {
            gridWidget.clearSelection();
        }
        if (itemFocusWidget != null) {
            itemFocusWidget.reset();
        }
        if (sellerListingsWidget != null) {
            sellerListingsWidget.setListings(new ArrayList<>());
        }

        // Load player credits
        loadPlayerCredits();
    }


    /**
     * Load player credits from the credits cache.
     */
    private void loadPlayerCredits() {
        try {
            // Get credits from client-side cache
            playerCredits = SyncCreditsS2C.ClientCreditsCache.getCredits();
        } catch (Exception e) {
            LOGGER.warn("Failed to load player credits: {}", e.getMessage());
            playerCredits = 0;
        }

        if (transactionWidget != null) {
            transactionWidget.reset();
        }
    }

    @Override
    protected void renderContent(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        playerCredits = SyncCreditsS2C.ClientCreditsCache.getCredits(); // live, not the activation snapshot
        // Auto-refresh selected item if data has changed (polling for sale updates)
        if (stallsViewActive) {
            // Polling here covers only the stall view, since in grid view the reload runs when the
            // grid pulls its entries.
            refreshSelectedItemIfDataChanged();
        }

        // ═════════════════════════════════════════════════════════════════
        // COLUMN 1 (Left): Categories + Grid + Stall Overlay
        // ═════════════════════════════════════════════════════════════════

        // Render category rail
        if (categoryRail != null) {
            categoryRail.render(gfx, mouseX, mouseY);
        }

        // Render stall overlay when in stalls mode, otherwise render grid
        if (stallsViewActive && stallOverlay != null) {
            // Render stall browsing overlay (replaces grid + scroll bar)
            stallOverlay.render(gfx, mouseX, mouseY, partialTick);
        } else {
            // Render grid with empty state message if needed
            boolean hasData = cachedAggregatedListings != null && !cachedAggregatedListings.isEmpty();

            if (gridWidget != null) {
                gridWidget.render(gfx, mouseX, mouseY, partialTick);

                // Show empty state message when no data exists
                if (!hasData) {
                    String message = "No marketplace listings available";
                    int messageWidth = font.m_92895_(message);
                    int centerX = gridWidget.getX() + gridWidget.getWidth() / 2;
                    int centerY = gridWidget.getY() + gridWidget.getHeight() / 2;
                    // Example: a 60-wide grid at x 10 centres at 40; a 50-wide message starts at
                    // 15.
                    int messageX = centerX - messageWidth / 2;
                    gfx.m_280056_(font, message, messageX, centerY, 0x808080, false); // Gray color, no shadow
                }
            }

            if (scrollBarWidget != null) {
                scrollBarWidget.render(gfx, mouseX, mouseY, partialTick);
            }
        }

        // ═════════════════════════════════════════════════════════════════
        // COLUMNS 2 & 3 (Center + Right): Item details + Transaction + Seller Listings
        // ═════════════════════════════════════════════════════════════════

        // Render item focus widget (column 2 top)
        if (itemFocusWidget != null) {
            itemFocusWidget.render(gfx, mouseX, mouseY);
        }

        // Render seller listings widget (column 2 bottom)
        if (sellerListingsWidget != null) {
            sellerListingsWidget.render(gfx, mouseX, mouseY);
        }

        // Render transaction widget (spans full height in column 3 or 2+3)
        if (transactionWidget != null) {
            transactionWidget.render(gfx, mouseX, mouseY, partialTick);
        }

        // ═════════════════════════════════════════════════════════════════
        // TOOLTIPS
        // ═════════════════════════════════════════════════════════════════

        // Render category tooltip (on top of everything)
        if (categoryRail != null) {
            // Tooltips are drawn after every panel so they sit on top.
            categoryRail.renderTooltip(gfx, mouseX, mouseY);
        }

        // Render hover tooltip or label for grid items - only if not in stall mode
        if (!stallsViewActive && gridWidget != null) {
            // Render item tooltip when hovering a non-empty entry
            MarketEntryView hovered = gridWidget.getHoveredEntry(mouseX, mouseY);
            if (hovered != null && !hovered.isEmpty()) {
                gfx.m_280153_(font, hovered.getDisplayStack(), mouseX + 10, mouseY + 10);
            } else {
                gridWidget.renderHoverLabel(gfx, mouseX, mouseY);
            }
        }

        // Render stall overlay button tooltips
        if (stallsViewActive && stallOverlay != null) {
            stallOverlay.renderTooltipsExternal(gfx, mouseX, mouseY);
        }
    }

    /**
     * Widgets are asked in a fixed order and the first to consume the scroll wins. Where areas
     * overlap, quantity scrolling in the transaction panel takes priority.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double delta) {
        // Transaction panel handles quantity scrolling
        if (transactionWidget != null && transactionWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }

        // Seller listings widget
        if (sellerListingsWidget != null && sellerListingsWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }

        // Item focus widget
        if (itemFocusWidget != null && itemFocusWidget.mouseScrolled(mouseX, mouseY, delta)) {
            return true;
        }

        // When in stalls mode, route scrolling to stall overlay
        if (stallsViewActive && stallOverlay != null) {
            return stallOverlay.mouseScrolled(mouseX, mouseY, delta);
        } else {
            // Normal grid scrolling
            return gridWidget != null && gridWidget.mouseScrolled(mouseX, mouseY, delta);
        }
    }

    /**
     * The category rail gets clicks first so the mode can always be switched. The stall overlay
     * and the grid with its scroll bar never both receive the same click.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        LOGGER.info("[Buy Debug] mouseClicked at ({}, {}) button {}", mouseX, mouseY, button);

        if (transactionWidget != null) {
            LOGGER.info("[Buy Debug] TransactionWidget exists");
        }

        // Category rail (always first priority)
        if (categoryRail != null && categoryRail.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Category rail handled click");
            return true;
        }

        // Transaction widget
        if (transactionWidget != null) {
            boolean handled = transactionWidget.mouseClicked(mouseX, mouseY, button);
            LOGGER.info("[Buy Debug] Transaction widget click result: {}", handled);
            if (handled) {
                return true;
            }
        }

        // Seller listings widget (selecting different sellers)
        if (sellerListingsWidget != null && sellerListingsWidget.mouseClicked(mouseX, mouseY, button)) {
            LOGGER.info("[Buy Debug] Seller listings widget handled click");
            return true;
        }

        // When in stalls mode, route clicks to stall overlay instead of grid
        if (stallsViewActive && stallOverlay != null) {
            if (stallOverlay.mouseClicked(mouseX, mouseY, button)) {
                LOGGER.info("[Buy Debug] Stall overlay handled click");
                return true;
            }
        } else {
            // Normal mode: grid selection
            if (gridWidget != null && gridWidget.mouseClicked(mouseX, mouseY, button)) {
                LOGGER.info("[Buy Debug] Grid widget handled click");
                return true;
            }

            // Scroll bar
            if (scrollBarWidget != null && scrollBarWidget.mouseClicked(mouseX, mouseY, button)) {
                LOGGER.info("[Buy Debug] Scroll bar handled click");
                return true;
            }
        }

        LOGGER.info("[Buy Debug] No widget handled the click");
        return false;
    }

    public boolean mouseDragged(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        // Scroll bar dragging
        if (scrollBarWidget.mouseDragged(mouseX, mouseY, button, deltaX, deltaY)) {
            return true;
        }

        return false;
    }

    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Scroll bar release
        if (scrollBarWidget.mouseReleased(mouseX, mouseY, button)) {
            return true;
        }

        return false;
    }

    /**
     * Calculate the accurate total price for multi-seller purchases.
     * For quantities that span multiple sellers, includes next seller's price.
     */
    private long calculateAccurateTotalPrice(int quantity) {
        // With no selection the total is 0.
        if (selectedAggregatedListing == null) {
            return 0;
        }

        List<AggregatedListing.ListingRow> sellers = selectedAggregatedListing.getRowsSortedByPrice();
        // With no rows, every unit is priced at the listing's minimum price.
        if (sellers == null || sellers.isEmpty()) {
            // Fallback to minimum price if no seller data
            return selectedAggregatedListing.getMinPrice() * quantity;
        }

        // Rows are consumed cheapest first. Example: rows 5 @ 10 and 8 @ 12 with quantity 9 give
        // 98. Any quantity beyond all rows adds nothing to the total.
        long totalCost = 0;
        int remaining = quantity;

        for (AggregatedListing.ListingRow seller : sellers) {
            if (remaining <= 0) break;

            int qtyFromThisSeller = Math.min(remaining, seller.getQty());
            totalCost += qtyFromThisSeller * seller.getUnitPrice();
            remaining -= qtyFromThisSeller;
        }

        return totalCost;
    }
}
