package com.example.examplemod.marketplace;

import com.example.examplemod.util.ItemStackIdentity;
import com.mojang.logging.LogUtils;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.slf4j.Logger;

/**
 * Static service for recording and retrieving sold statistics.
 * Provides a clean API for other systems to track sales.
 */
public class SoldStatsService {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SoldStatsService() {
        // Utility class
    }

    /**
     * Record a sale event.
     * Call this when an order is filled/fulfilled.
     * 
     * @param level        Server level (needed for SavedData)
     * @param soldStack    The ItemStack that was sold (used for identity key)
     * @param sellerUuid   Player who created the SELL order
     * @param buyerUuid    Player who created the BUY order (the one who filled it)
     * @param quantity     Quantity sold in this transaction
     * @param unitPriceCredits Price per unit in credits
     */
    public static void recordSale(ServerLevel level, ItemStack soldStack, UUID sellerUuid, UUID buyerUuid,
                                   int quantity, long unitPriceCredits) {
        // soldStack must be non-null because it is dereferenced in this check. Empty stacks and
        // quantities of zero or less are dropped with a warning; the price is not checked.
        if (level == null || soldStack.m_41619_() || quantity <= 0) {
            LOGGER.warn("[SoldStats] Invalid recordSale call: level={}, stack={}, qty={}", level, soldStack, quantity);
            return;
        }

        // Sales of stacks that share a base identity key are pooled under one stats entry.
        String identityKey = ItemStackIdentity.getBaseIdentityKey(soldStack);
        // The sale time is the server clock at the moment of recording.
        SaleEvent event = new SaleEvent(
            System.currentTimeMillis(),
            sellerUuid,
            buyerUuid,
            identityKey,
            quantity,
            unitPriceCredits
        );

        SoldStatsData statsData = SoldStatsData.get(level);
        statsData.recordSale(event);

        LOGGER.info("[SoldStats] Sale recorded: {} x{} @ {} credits (buyer={}, seller={})", 
                    identityKey, quantity, unitPriceCredits, buyerUuid, sellerUuid);
    }

    /**
     * Record an already built sale event.
     * Use when you already have the identity key.
     */
    public static void recordSale(ServerLevel level, SaleEvent event) {
        // Unlike the other overload, this one returns silently and does not check quantity.
        if (level == null || event == null) {
            return;
        }

        SoldStatsData statsData = SoldStatsData.get(level);
        statsData.recordSale(event);
    }

    /**
     * Get 7-day stats for an item identity key.
     * Returns null if no sales have been recorded for this item.
     * 
     * @param level       Server level
     * @param identityKey The item's identity key
     * @return Stats or null if no data
     */
    public static SoldStatsData.SoldStats7d getStats(ServerLevel level, String identityKey) {
        // A null or empty key returns null without loading the saved data.
        if (level == null || identityKey == null || identityKey.isEmpty()) {
            LOGGER.info("[SoldStats] getStats() returning null - level={}, identityKey={}", level, identityKey);
            return null;
        }

        SoldStatsData statsData = SoldStatsData.get(level);
        // This may trigger a debounced rebuild before the lookup.
        SoldStatsData.SoldStats7d result = statsData.getStats(identityKey);
        LOGGER.info("[SoldStats] getStats('{}') = {}", identityKey, 
                    result != null ? "qty=" + result.getUnitsSold() + ", avg=" + result.getAvgSoldUnitPrice() : "null");
        return result;
    }

    /**
     * Check if stats exist for an item.
     * 
     * @param level       Server level
     * @param identityKey The item's identity key
     * @return True if stats exist
     */
    public static boolean hasStats(ServerLevel level, String identityKey) {
        // Does not rebuild, and an empty key is passed through as is.
        if (level == null || identityKey == null) {
            return false;
        }

        SoldStatsData statsData = SoldStatsData.get(level);
        return statsData.hasStats(identityKey);
    }

    /**
     * Force a rebuild of all stats from events.
     * Use when you need guaranteed consistency.
     */
    public static void rebuildAllStats(ServerLevel level) {
        if (level == null) {
            return;
        }

        SoldStatsData statsData = SoldStatsData.get(level);
        // Calls rebuildLast7Days directly, bypassing both the needsRebuild flag and the debounce.
        statsData.rebuildLast7Days(System.currentTimeMillis());
        LOGGER.info("[SoldStats] Forced rebuild of all stats completed");
    }

    /**
     * Prune old events from storage.
     * Called automatically on save, but can be triggered manually.
     */
    public static void pruneOldEvents(ServerLevel level) {
        if (level == null) {
            return;
        }

        SoldStatsData statsData = SoldStatsData.get(level);
        // Drops events older than 14 days.
        statsData.pruneOldEvents(System.currentTimeMillis());
    }
}
