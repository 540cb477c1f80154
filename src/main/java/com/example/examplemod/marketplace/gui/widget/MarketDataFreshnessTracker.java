package com.example.examplemod.marketplace.gui.widget;

/**
 * Client-side record of browse-data syncs. SyncBrowseDataS2C bumps the version on every receipt;
 * views reload when it changes and warn while the data is stale.
 */
public class MarketDataFreshnessTracker {
    private static final long STALE_AFTER_MS = 30_000;

    private static long syncVersion = 0;
    private static long lastSyncTime = 0;

    public static void markSynced() {
        syncVersion++;
        lastSyncTime = System.currentTimeMillis();
    }

    public static long getSyncVersion() {
        return syncVersion;
    }

    /**
     * True before the first sync and when the last one is older than 30 seconds.
     */
    public static boolean isStale() {
        return lastSyncTime == 0 || System.currentTimeMillis() - lastSyncTime > STALE_AFTER_MS;
    }
}
