package com.example.examplemod.marketplace;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

import org.slf4j.Logger;

/**
 * SavedData for tracking sold statistics over a rolling 7-day window.
 * Stores raw sale events (pruned after 14 days) and pre-computed stats.
 * Uses dirty flag for smart rebuilds to avoid O(n) on every access.
 */
public class SoldStatsData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_NAME = "marketplace_sold_stats";
    
    private static final long SEVEN_DAYS_MS = 7L * 24L * 60L * 60L * 1000L;  // 604,800,000 ms
    private static final long EVENT_RETENTION_MS = 14L * 24L * 60L * 60L * 1000L;  // 14 days for cleanup
    
    // Raw sale events (pruned after 14 days to prevent unbounded growth)
    private final List<SaleEvent> saleEventLog = Collections.synchronizedList(new ArrayList<>());
    
    // Pre-computed stats by identity key
    private final Map<String, SoldStats7d> statsMap = new ConcurrentHashMap<>();
    
    // Dirty flag tracking - rebuild only when needed
    private volatile boolean needsRebuild = false;
    private volatile long lastRebuildTimeMs = 0L;
    private static final long REBUILD_DEBOUNCE_MS = 30000L;  // 30 seconds min between rebuilds
    
    /**
     * Get-or-create the SoldStatsData from the server level.
     */
    public static SoldStatsData get(ServerLevel level) {
        // Uses load when saved data exists under FILE_NAME, otherwise an empty instance.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
            SoldStatsData::load,
            SoldStatsData::new,
            FILE_NAME
        );
    }
    
    /**
     * Record a sale event and update stats cache.
     */
    public void recordSale(SaleEvent event) {
        // The event goes into the log and the rebuild flag is set first. The incremental update
        // follows, so getStats sees the sale at once, before any rebuild.
        saleEventLog.add(event);
        needsRebuild = true;
        this.m_77762_();
        
        LOGGER.debug("[SoldStats] Recorded sale: {} x{} @ {} credits", 
                     event.getIdentityKey(), event.getQuantity(), event.getUnitPriceCredits());
        
        // Update stats incrementally for immediate consistency
        updateStatsIncremental(event);
    }
    
    /**
     * Incrementally update stats for a single sale (optimization).
     */
    private void updateStatsIncremental(SaleEvent event) {
        // The incremental path never drops sales older than the 7-day window. Only
        // rebuildLast7Days trims the window.
        SoldStats7d stats = statsMap.computeIfAbsent(event.getIdentityKey(), k -> new SoldStats7d());
        stats.addSale(event);
    }
    
    /**
     * Get stats for an item identity key.
     * May trigger a rebuild if data is stale and debounce window has passed.
     * @return Stats or null if no data for this item
     */
    public SoldStats7d getStats(String identityKey) {
        // A rebuild here may replace the whole map before the lookup.
        maybeRebuild();
        return statsMap.get(identityKey);
    }
    
    /**
     * Check if stats exist for an item.
     */
    public boolean hasStats(String identityKey) {
        // This does not call maybeRebuild, so a key whose sales have aged out stays reported until
        // the next rebuild.
        return statsMap.containsKey(identityKey);
    }
    
    /**
     * Rebuild stats if needed and debounce window has passed.
     */
    public void maybeRebuild() {
        // Rebuilds at most once per REBUILD_DEBOUNCE_MS. For example, after a rebuild at 0 s, a
        // call at 20 s returns early and a call at 30 s rebuilds. Because lastRebuildTimeMs starts
        // at 0, the first rebuild in a fresh instance is not delayed.
        if (!needsRebuild) return;
        
        long now = System.currentTimeMillis();
        if (now - lastRebuildTimeMs < REBUILD_DEBOUNCE_MS) return;
        
        rebuildLast7Days(now);
    }
    
    /**
     * Full rebuild of stats from last 7 days of events.
     */
    public void rebuildLast7Days(long nowMs) {
        // The window includes an event sold exactly at windowStart.
        long windowStart = nowMs - SEVEN_DAYS_MS;
        
        Map<String, SoldStats7d> newStats = new HashMap<>();
        
        // Iterating a synchronizedList requires holding its lock, or concurrent adds can throw
        // ConcurrentModificationException.
        synchronized (saleEventLog) {
            for (SaleEvent event : saleEventLog) {
                if (event.getSoldAtMs() >= windowStart) {
                    SoldStats7d stats = newStats.computeIfAbsent(event.getIdentityKey(), k -> new SoldStats7d());
                    stats.addSale(event);
                }
            }
        }
        
        // Replace cached stats with the rebuilt ones
        statsMap.clear();
        statsMap.putAll(newStats);
        
        needsRebuild = false;
        lastRebuildTimeMs = nowMs;
        
        LOGGER.debug("[SoldStats] Rebuilt stats: {} unique items tracked", newStats.size());
    }
    
    /**
     * Prune events older than 14 days to prevent unbounded growth.
     * Called during save to keep data manageable.
     */
    public void pruneOldEvents(long nowMs) {
        // Events between 7 and 14 days old are kept in the log but left out of rebuilt stats.
        long cutoff = nowMs - EVENT_RETENTION_MS;
        int beforeSize = saleEventLog.size();
        
        synchronized (saleEventLog) {
            saleEventLog.removeIf(event -> event.getSoldAtMs() < cutoff);
        }
        
        int removed = beforeSize - saleEventLog.size();
        if (removed > 0) {
            LOGGER.info("[SoldStats] Pruned {} old events (>{} days old)", removed, 14L);
            this.m_77762_();
        }
    }
    
    /**
     * Get total event count (for debugging).
     */
    public int getEventCount() {
        return saleEventLog.size();
    }
    
    /**
     * Save to NBT.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Prune before save
        long now = System.currentTimeMillis();
        // Pruning before writing means no saved log holds events older than 14 days at save time.
        pruneOldEvents(now);
        
        // Save sale events
        ListTag eventsList = new ListTag();
        synchronized (saleEventLog) {
            for (SaleEvent event : saleEventLog) {
                eventsList.add(event.serializeNBT());
            }
        }
        tag.m_128365_("saleEvents", eventsList);
        
        // Save pre-computed stats for fast load
        ListTag statsList = new ListTag();
        // Cached stats are saved as they stand, including incremental additions made since the
        // last rebuild.
        for (Map.Entry<String, SoldStats7d> entry : statsMap.entrySet()) {
            CompoundTag statsTag = entry.getValue().serializeNBT();
            statsTag.m_128359_("identityKey", entry.getKey());
            statsList.add(statsTag);
        }
        tag.m_128365_("stats", statsList);
        tag.m_128356_("lastRebuildTime", lastRebuildTimeMs);
        
        LOGGER.debug("[SoldStats] Saved {} events, {} stats entries", eventsList.size(), statsList.size());
        return tag;
    }
    
    /**
     * Load from NBT.
     */
    public static SoldStatsData load(CompoundTag tag) {
        SoldStatsData data = new SoldStatsData();
        
        // Load sale events (9 = list tag, 10 = compound tag)
        if (tag.m_128425_("saleEvents", 9)) {
            ListTag eventsList = tag.m_128437_("saleEvents", 10);
            for (int i = 0; i < eventsList.size(); i++) {
                // A malformed event is logged and skipped rather than failing the whole load.
                try {
                    SaleEvent event = SaleEvent.fromNBT(eventsList.m_128728_(i));
                    data.saleEventLog.add(event);
                } catch (Exception e) {
                    LOGGER.warn("[SoldStats] Failed to load sale event: {}", e.getMessage());
                }
            }
        }
        
        // Load pre-computed stats
        if (tag.m_128425_("stats", 9)) {
            ListTag statsList = tag.m_128437_("stats", 10);
            for (int i = 0; i < statsList.size(); i++) {
                CompoundTag statsTag = statsList.m_128728_(i);
                String key = statsTag.m_128461_("identityKey");
                // Entries without an identity key are skipped.
                if (!key.isEmpty()) {
                    try {
                        SoldStats7d stats = SoldStats7d.fromNBT(statsTag);
                        data.statsMap.put(key, stats);
                    } catch (Exception e) {
                        LOGGER.warn("[SoldStats] Failed to load stats for {}: {}", key, e.getMessage());
                    }
                }
            }
        }
        
        // The saved rebuild time is restored, so the loaded cached stats serve reads until the
        // debounce window passes. The forced rebuild then replaces them.
        data.lastRebuildTimeMs = tag.m_128454_("lastRebuildTime");
        data.needsRebuild = true;  // Always force rebuild on load for consistency
        
        LOGGER.info("[SoldStats] Loaded {} events, {} stats entries", 
                    data.saleEventLog.size(), data.statsMap.size());
        
        return data;
    }
    
    // ==================== Inner Class ====================
    
    /**
     * Pre-computed stats for an item over the last 7 days.
     */
    public static class SoldStats7d {
        /**
         * Holds running totals only. There is no locking; the fields are plain longs.
         */
        private long unitsSold = 0;          // Total quantity sold
        private long salesCount = 0;         // Number of sale events
        private long sumPriceQty = 0;        // Sum of (unitPrice * quantity) for WAVG calculation
        private long lastSoldAtMs = 0;       // Epoch millis of most recent sale
        private long lastSoldUnitPrice = 0;  // Price in the most recent sale event
        
        public void addSale(SaleEvent event) {
            unitsSold += event.getQuantity();
            salesCount += 1;
            // The int quantity widens to long for the product. For example, 3 units at 100 and 1
            // at 200 give a sum of 500 over 4 units.
            sumPriceQty += event.getUnitPriceCredits() * event.getQuantity();
            
            // Strict comparison means a tie in time keeps the price of the earlier-added sale.
            if (event.getSoldAtMs() > lastSoldAtMs) {
                lastSoldAtMs = event.getSoldAtMs();
                lastSoldUnitPrice = event.getUnitPriceCredits();
            }
        }
        
        public long getUnitsSold() { return unitsSold; }
        public long getSalesCount() { return salesCount; }
        public long getSumPriceQty() { return sumPriceQty; }
        public long getLastSoldAtMs() { return lastSoldAtMs; }
        public long getLastSoldUnitPrice() { return lastSoldUnitPrice; }
        
        /**
         * Get weighted average price (WAVG) for fair value calculation.
         * @return Sum(price * qty) / Sum(qty), or 0 if no sales
         */
        public long getAvgSoldUnitPrice() {
            // Integer division truncates. For example, 3 at 100 plus 2 at 101 gives 502 / 5 = 100.
            if (unitsSold <= 0) return 0L;
            return sumPriceQty / unitsSold;
        }
        
        /**
         * Check if there are any sales recorded.
         */
        public boolean hasData() {
            return unitsSold > 0;
        }
        
        public CompoundTag serializeNBT() {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("unitsSold", unitsSold);
            tag.m_128356_("salesCount", salesCount);
            tag.m_128356_("sumPriceQty", sumPriceQty);
            tag.m_128356_("lastSoldAtMs", lastSoldAtMs);
            tag.m_128356_("lastSoldUnitPrice", lastSoldUnitPrice);
            return tag;
        }
        
        public static SoldStats7d fromNBT(CompoundTag tag) {
            SoldStats7d stats = new SoldStats7d();
            stats.unitsSold = tag.m_128454_("unitsSold");
            stats.salesCount = tag.m_128454_("salesCount");
            stats.sumPriceQty = tag.m_128454_("sumPriceQty");
            stats.lastSoldAtMs = tag.m_128454_("lastSoldAtMs");
            stats.lastSoldUnitPrice = tag.m_128454_("lastSoldUnitPrice");
            return stats;
        }
    }
}
