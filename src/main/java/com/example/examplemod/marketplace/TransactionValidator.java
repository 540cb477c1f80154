/*
 * Guards the purchase of an order with a time-limited lock per order id, kept in a static map that
 * all callers share. Every access is synchronized on the class. tryAcquireLock records the caller
 * and the time when no lock exists or the existing one has expired. releaseLock removes the entry
 * only for its holder.
 */
package com.example.examplemod.marketplace;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;

/**
 * One exclusive purchase lock per order id. A lock older than LOCK_TIMEOUT_MS counts as stale and
 * can be taken over. releaseLock frees only the caller's own lock and may be called twice.
 */
public class TransactionValidator {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final long LOCK_TIMEOUT_MS = 5000;

    private static final Map<String, Lock> locks = new HashMap<>();

    public static synchronized TransactionResult tryAcquireLock(String orderId, UUID playerId, long quantity) {
        long now = System.currentTimeMillis();
        Lock existing = locks.get(orderId);
        // For a lock taken at t=1000 ms, a request at 5999 fails (4999 < 5000) and one at 6000
        // succeeds. The owner is not checked here, so the same player retrying within the window
        // is refused too.
        if (existing != null && now - existing.acquiredAt < LOCK_TIMEOUT_MS) {
            return new TransactionResult(false, "This order is being purchased by someone else. Please try again.");
        }
        // This overwrites an expired lock. The quantity argument is not stored.
        locks.put(orderId, new Lock(playerId, now));
        return new TransactionResult(true, null);
    }

    public static synchronized void releaseLock(String orderId, UUID playerId, boolean success) {
        Lock existing = locks.get(orderId);
        // A player whose expired lock was taken over cannot remove the new holder's lock.
        if (existing != null && existing.playerId.equals(playerId)) {
            locks.remove(orderId);
            LOGGER.debug("[TransactionValidator] Released lock on {} ({})", orderId, success ? "success" : "failure");
        }
    }

    public static class TransactionResult {
        public final boolean success;
        public final String failureReason;

        public TransactionResult(boolean success, String failureReason) {
            this.success = success;
            this.failureReason = failureReason;
        }
    }

    private static class Lock {
        final UUID playerId;
        final long acquiredAt;

        Lock(UUID playerId, long acquiredAt) {
            this.playerId = playerId;
            this.acquiredAt = acquiredAt;
        }
    }
}
