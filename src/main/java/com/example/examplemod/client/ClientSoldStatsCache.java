package com.example.examplemod.client;

import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.RequestSoldStatsC2S;
import com.mojang.logging.LogUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;

/**
 * Client-side cache for sold statistics, keyed by item identity.
 * Requests stats from the server on demand and caches them with a TTL.
 */
public class ClientSoldStatsCache {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /** TTL for cached entries in milliseconds (90 seconds) */
    private static final long CACHE_TTL_MS = 90_000L;
    
    /** Minimum time between re-requests for the same key (2 seconds) */
    private static final long REQUEST_COOLDOWN_MS = 2_000L;
    
    /** Cached stats by identity key -> (stats, timestamps) */
    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    
    /** Pending requests to avoid spamming server */
    private static final Map<String, Long> pendingRequests = new ConcurrentHashMap<>();
    
    private ClientSoldStatsCache() {
        // Utility class
    }
    
    /**
     * A single 7-day sold stats snapshot for a specific item identity.
     */
    public static class CachedSoldStats {
        private final long unitsSold7d;
        private final long salesCount7d;
        private final long sumPriceQty7d;
        private final long lastSoldAtMs;
        private final long lastSoldUnitPrice;
        
        public CachedSoldStats(long unitsSold7d, long salesCount7d, long sumPriceQty7d, 
                              long lastSoldAtMs, long lastSoldUnitPrice) {
            this.unitsSold7d = unitsSold7d;
            this.salesCount7d = salesCount7d;
            this.sumPriceQty7d = sumPriceQty7d;
            this.lastSoldAtMs = lastSoldAtMs;
            this.lastSoldUnitPrice = lastSoldUnitPrice;
        }
        
        public long getUnitsSold7d() { return unitsSold7d; }
        public long getSalesCount7d() { return salesCount7d; }
        public long getSumPriceQty7d() { return sumPriceQty7d; }
        public long getLastSoldAtMs() { return lastSoldAtMs; }
        public long getLastSoldUnitPrice() { return lastSoldUnitPrice; }
        
        /** Get average sold unit price */
        public long getAvgSoldUnitPrice() {
            // Guards against dividing by zero, and zero or negative units give 0 instead of a
            // negative average. For example, a sumPriceQty7d of 1,050 over 10 units gives 105, and
            // integer division drops any remainder.
            if (unitsSold7d <= 0) return 0;
            return sumPriceQty7d / unitsSold7d;
        }
        
        /** Whether this item has any sold data */
        public boolean hasData() {
            // Only units are checked, so a snapshot with a nonzero sales count but zero units
            // reports no data.
            return unitsSold7d > 0;
        }
    }
    
    /**
     * Internal cache entry with TTL tracking.
     */
    private static class CacheEntry {
        final CachedSoldStats stats;
        final boolean isEmpty; // True if server confirmed no data
        final long createdAt;
        
        CacheEntry(CachedSoldStats stats, boolean isEmpty) {
            this.stats = stats;
            this.isEmpty = isEmpty;
            this.createdAt = System.currentTimeMillis();
        }
        
        boolean isExpired() {
            // The test is strictly greater than, so an entry exactly 90,000 ms old is still valid.
            // createdAt is set on construction, so putting the same key again restarts its TTL.
            return System.currentTimeMillis() - createdAt > CACHE_TTL_MS;
        }
    }
    
    /**
     * Get cached sold stats for an identity key.
     * @return CachedSoldStats if cached and not expired, null otherwise
     */
    public static CachedSoldStats get(String identityKey) {
        CacheEntry entry = cache.get(identityKey);
        if (entry == null) return null;
        // Expired entries are removed only when read. Keys that are never read again stay in the
        // map until clear or invalidate.
        if (entry.isExpired()) {
            cache.remove(identityKey);
            return null;
        }
        // This is null for an empty marker, so a null result doesn't tell empty apart from absent.
        // Use isCachedEmpty for that.
        return entry.stats;
    }
    
    /**
     * Check if we have cached data (including "already checked, no data" state).
     */
    public static boolean isCached(String identityKey) {
        CacheEntry entry = cache.get(identityKey);
        if (entry == null) return false;
        if (entry.isExpired()) {
            cache.remove(identityKey);
            return false;
        }
        return true;
    }
    
    /**
     * Check if server confirmed this key has no sold data.
     */
    public static boolean isCachedEmpty(String identityKey) {
        CacheEntry entry = cache.get(identityKey);
        if (entry == null) return false;
        if (entry.isExpired()) {
            cache.remove(identityKey);
            return false;
        }
        return entry.isEmpty;
    }
    
    /**
     * Store sold stats in cache from server response.
     */
    public static void put(String identityKey, CachedSoldStats stats) {
        cache.put(identityKey, new CacheEntry(stats, false));
        // Dropping the pending mark lets a request go out as soon as this entry expires, without
        // waiting for the cooldown.
        pendingRequests.remove(identityKey);
    }
    
    /**
     * Store empty marker (server confirmed no data for this item).
     */
    public static void putEmpty(String identityKey) {
        cache.put(identityKey, new CacheEntry(null, true));
        pendingRequests.remove(identityKey);
    }
    
    /**
     * Request sold stats from server if not cached and not recently requested.
     * @return true if request was sent, false if already cached/pending
     */
    public static boolean requestIfNeeded(String identityKey) {
        // Already have valid cache entry
        if (isCached(identityKey)) return false;
        
        // Throttle re-requests
        Long lastRequest = pendingRequests.get(identityKey);
        long now = System.currentTimeMillis();
        // Pending timestamps never expire on their own, so a request that gets no reply is sent
        // again once 2,000 ms have passed. The get and put are separate steps, so two threads can
        // both send for the same key.
        if (lastRequest != null && now - lastRequest < REQUEST_COOLDOWN_MS) {
            return false;
        }
        
        // Mark as pending and send request
        pendingRequests.put(identityKey, now);
        // True means the packet was handed off. The reply is stored later through put or putEmpty.
        NetworkHandler.sendToServer(new RequestSoldStatsC2S(identityKey));
        
        LOGGER.debug("[SoldStats] Requested stats for {}", identityKey);
        return true;
    }
    
    /**
     * Clear all cached data.
     */
    public static void clear() {
        cache.clear();
        pendingRequests.clear();
        LOGGER.debug("[SoldStats] Client cache cleared");
    }
    
    /**
     * Invalidate a specific entry (for forcing refresh).
     */
    public static void invalidate(String identityKey) {
        cache.remove(identityKey);
        pendingRequests.remove(identityKey);
    }
}
