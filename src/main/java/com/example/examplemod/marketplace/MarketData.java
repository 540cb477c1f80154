package com.example.examplemod.marketplace;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.example.examplemod.network.NetworkHandler;
import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * Persisted marketplace state. Orders are indexed twice: by id in allOrders and per item in
 * orderBooks. addOrder, cancelOrder and clearAllOrders update both maps together.
 */
public class MarketData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "marketplace_data";

    private final Map<String, MarketOrderBook> orderBooks = new HashMap<>();
    private final Map<String, MarketOrder> allOrders = new HashMap<>(); // Quick lookup by order ID
    private final Map<UUID, PlayerStallInfo> playerStalls = new HashMap<>(); // Player UUID to stall info

    public static MarketData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                MarketData::load,
                MarketData::new,
                FILE_NAME
        );
    }

    /**
     * Adds a SELL order only if the seller has fewer than 20 active SELL orders. At 20, the 21st
     * is logged and dropped, and the caller gets no signal. BUY orders are never limited.
     */
    public void addOrder(MarketOrder order) {
        // Validate listing limit for SELL orders
        if (order.getType() == MarketOrder.OrderType.SELL) {
            UUID playerUUID = order.getPlayerUUID();
            long activeSellCount = allOrders.values().stream()
                .filter(o -> o.getPlayerUUID().equals(playerUUID))
                .filter(o -> o.getType() == MarketOrder.OrderType.SELL)
                .filter(MarketOrder::isActive)
                .count();

            if (activeSellCount >= PlayerMarketListings.MAX_SLOTS) {
                LOGGER.error("[Market] CRITICAL: Player {} attempting to exceed 20 listing limit (currently has {}). Order {} rejected!",
                    playerUUID, activeSellCount, order.getOrderId());
                return;
            }
        }

        // A second order with the same id replaces the first in allOrders.
        allOrders.put(order.getOrderId(), order);

        String itemId = order.getItemId();
        orderBooks.computeIfAbsent(itemId, k -> new MarketOrderBook(itemId))
                .addOrder(order);
        m_77762_();
    }

    /**
     * Get the order book for a specific item
     */
    public MarketOrderBook getOrderBook(String itemId) {
        // The fallback book is a fresh object that is never stored, so changes made to it are
        // lost.
        return orderBooks.getOrDefault(itemId, new MarketOrderBook(itemId));
    }

    /**
     * Get all sell orders for an item (for players to buy from)
     */
    public List<MarketOrder> getSellOrders(String itemId) {
        MarketOrderBook orderBook = orderBooks.get(itemId);
        // Unknown items give a new empty list rather than null.
        return orderBook != null ? orderBook.getActiveSellOrders() : new ArrayList<>();
    }

    /**
     * Get a specific order by ID
     */
    public MarketOrder getOrder(String orderId) {
        return allOrders.get(orderId);
    }

    /**
     * Get all orders in the marketplace
     */
    public Collection<MarketOrder> getAllOrders() {
        // This is a live view of the map; adding or cancelling orders while iterating it throws
        // ConcurrentModificationException.
        return allOrders.values();
    }

    /**
     * Get all orders by a specific player
     */
    public List<MarketOrder> getPlayerOrders(UUID playerUUID) {
        // A new list is built on every call, so callers may sort or filter it freely.
        List<MarketOrder> result = new ArrayList<>();
        for (MarketOrder order : allOrders.values()) {
            if (order.getPlayerUUID().equals(playerUUID)) {
                result.add(order);
            }
        }
        return result;
    }

    /**
     * Cancel an order
     */
    public void cancelOrder(String orderId) {
        // An unknown id leaves both indexes as they are and skips the dirty mark.
        MarketOrder order = allOrders.remove(orderId);
        if (order != null) {
            MarketOrderBook orderBook = orderBooks.get(order.getItemId());
            if (orderBook != null) {
                orderBook.removeOrder(orderId);
            }
            m_77762_();
        }
    }

    /**
     * Clear all orders (admin purge)
     */
    public void clearAllOrders() {
        // Only orders are cleared; stalls are kept.
        allOrders.clear();
        orderBooks.clear();
        m_77762_();
    }

    // ===== STALL MANAGEMENT =====

    /**
     * Stall info: stores both name and customization
     */
    public static class PlayerStallInfo {
        private final String stallName;
        private final StallStyle style;

        public PlayerStallInfo(String stallName, StallStyle style) {
            this.stallName = stallName;
            this.style = style;
        }

        public String getStallName() {
            return stallName;
        }

        public StallStyle getStyle() {
            return style;
        }

        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("name", stallName);
            // The style is saved by numeric id and restored through StallStyle.fromId on load.
            tag.m_128405_("style", style.getId());
            return tag;
        }

        public static PlayerStallInfo deserializeNBT(CompoundTag tag) {
            String name = tag.m_128461_("name");
            int styleId = tag.m_128451_("style");
            return new PlayerStallInfo(name, StallStyle.fromId(styleId));
        }
    }

    /**
     * Create or update a player's stall with customization
     */
    public void createOrUpdateStall(UUID playerUUID, String stallName, StallStyle style) {
        // Replaces any earlier name and style for this player.
        playerStalls.put(playerUUID, new PlayerStallInfo(stallName, style));
        m_77762_();
        LOGGER.info("[Market] Created/updated stall for player {}: '{}' with style {}",
                playerUUID, stallName, style.getDisplayName());
    }

    /**
     * Get a player's stall info
     */
    public PlayerStallInfo getPlayerStall(UUID playerUUID) {
        return playerStalls.get(playerUUID);
    }

    /**
     * Check if a player has a stall
     */
    public boolean hasStall(UUID playerUUID) {
        return playerStalls.containsKey(playerUUID);
    }

    /**
     * Close a player's stall
     */
    public boolean closeStall(UUID playerUUID) {
        PlayerStallInfo removed = playerStalls.remove(playerUUID);
        if (removed != null) {
            m_77762_();
            LOGGER.info("[Market] Closed stall for player {}", playerUUID);
            return true;
        }
        return false;
    }

    /**
     * Get all stalls
     */
    public Map<UUID, PlayerStallInfo> getAllStalls() {
        // Read-only for callers, but it still reflects later stall changes.
        return Collections.unmodifiableMap(playerStalls);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {

        // Save orders
        ListTag ordersList = new ListTag();
        for (MarketOrder order : allOrders.values()) {
            ordersList.add(order.serializeNBT());
        }
        tag.m_128365_("orders", ordersList);

        // Save stalls
        ListTag stallsList = new ListTag();
        for (Map.Entry<UUID, PlayerStallInfo> entry : playerStalls.entrySet()) {
            CompoundTag stallTag = entry.getValue().serializeNBT();
            // The owner's UUID sits inside the stall's own tag so load can rebuild the map key.
            stallTag.m_128362_("playerUUID", entry.getKey());
            stallsList.add(stallTag);
        }
        tag.m_128365_("stalls", stallsList);

        LOGGER.info("[MarketData] Saved {} orders and {} stalls",
            ordersList.size(), stallsList.size());
        return tag;
    }

    /**
     * Rebuild seller indexes for orphaned orders.
     * Assigns slots to any orders that don't have slot numbers,
     * cancelling orders for which no slot is available.
     *
     * @param serverLevel the server level
     */
    public void rebuildSellerIndexes(net.minecraft.server.level.ServerLevel serverLevel) {
        PlayerMarketListings playerListings =
            PlayerMarketListings.get(serverLevel);

        // Group orders by player
        Map<UUID, Set<String>> activeOrdersByPlayer = new HashMap<>();
        for (MarketOrder order : allOrders.values()) {
            // Only active SELL orders hold listing slots
            if (order.getType() != MarketOrder.OrderType.SELL || !order.isActive()) continue;
            UUID sellerId = order.getPlayerUUID();
            String orderId = order.getOrderId();

            activeOrdersByPlayer.computeIfAbsent(sellerId, k -> new HashSet<>()).add(orderId);

            // Check if order has a slot, if not assign one
            int currentSlot = playerListings.getSlotByListingId(sellerId, orderId);
            if (currentSlot == -1) {
                // Order doesn't have a slot - assign one
                int newSlot = playerListings.assignListing(sellerId, order.getItemId(),
                                                           (int)order.getQuantity(), order.getPricePerUnit());
                if (newSlot != -1) {
                    playerListings.setSlotOrderId(sellerId, newSlot, orderId);
                    order.setSlotNumber(newSlot);

                    LOGGER.info("[Market] Assigned orphaned order {} to slot {} for player {}",
                        orderId, newSlot, sellerId);
                } else {
                    // No slot available - cancel this order
                    LOGGER.warn("[Market] Cannot assign slot for orphaned order {} - cancelling order to enforce limit for player {}",
                        orderId, sellerId);
                    order.cancel();
                }
                m_77762_();
            }
        }

        LOGGER.info("[Market] Rebuilt seller indexes for {} players", activeOrdersByPlayer.size());
    }

    public static MarketData load(CompoundTag tag) {
        MarketData data = new MarketData();

        // Load orders
        ListTag ordersList = tag.m_128437_("orders", 10); // 10 = CompoundTag
        for (int i = 0; i < ordersList.size(); i++) {
            CompoundTag orderTag = ordersList.m_128728_(i);
            MarketOrder order = MarketOrder.deserializeNBT(orderTag);
            // Loading goes through addOrder, so each order also enters its item's book. The
            // 20-active-SELL limit applies here too, in list order, so a stored order past that
            // count is not loaded.
            data.addOrder(order);
        }

        // Load stalls (backwards compatible - only if present)
        if (tag.m_128425_("stalls", 9)) { // 9 = ListTag
            ListTag stallsList = tag.m_128437_("stalls", 10);
            for (int i = 0; i < stallsList.size(); i++) {
                CompoundTag stallTag = stallsList.m_128728_(i);
                UUID playerUUID = stallTag.m_128342_("playerUUID");
                PlayerStallInfo stallInfo = PlayerStallInfo.deserializeNBT(stallTag);
                // Stalls go straight into the map, without the per-stall log that
                // createOrUpdateStall writes.
                data.playerStalls.put(playerUUID, stallInfo);
            }
            LOGGER.info("[MarketData] Loaded {} orders and {} stalls", ordersList.size(), data.playerStalls.size());
        } else {
            LOGGER.info("[MarketData] Loaded {} orders (no stalls data found)", ordersList.size());
        }

        return data;
    }

    /**
     * Broadcast market data update to all online players.
     * Call this after any marketplace data changes.
     *
     * @param serverLevel The server level
     * @param reason Reason for logging (e.g., "auto-stock")
     */
    public static void broadcastMarketUpdate(ServerLevel serverLevel, String reason) {
        MarketData marketData = get(serverLevel);
        int playerCount = serverLevel.m_7654_().m_6846_().m_11309_();

        LOGGER.info("[Market Sync] Broadcasting market update to all {} players - Reason: {}", playerCount, reason);

        // Sync to ALL players without distance restriction
        for (net.minecraft.server.level.ServerPlayer onlinePlayer : serverLevel.m_7654_().m_6846_().m_11314_()) {
            // A separate packet is built for each online player, each from the whole MarketData.
            NetworkHandler.sendToPlayer(onlinePlayer,
                new com.example.examplemod.network.SyncBrowseDataS2C(marketData));
        }
    }
}
