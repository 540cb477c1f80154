/*
 * Sends the full map of stall owners to stall name and style id from server to client, and keeps
 * the last received map in a static client cache. encode and decode write and read a count
 * followed by fixed-order triples. handle swaps the whole cache in one step, and a version counter
 * lets readers see that something changed.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.mojang.logging.LogUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Sync packet: Server -> Client containing all stalls.
 */
public class SyncAllStallsS2C {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final Map<UUID, StallEntry> stalls;
    
    public SyncAllStallsS2C(Map<UUID, StallEntry> stalls) {
        // Keeps the caller's map reference. The copy is made later, in
        // ClientAllStallsCache.update.
        this.stalls = stalls;
    }
    
    public static void encode(SyncAllStallsS2C packet, FriendlyByteBuf buf) {
        // Wire layout is a count, then for each stall its UUID, its name capped at 16, and its
        // style id. For example, two stalls are sent as the count 2 followed by two such triples.
        // decode must read the fields in exactly this order.
        buf.m_130130_(packet.stalls.size());
        for (Map.Entry<UUID, StallEntry> entry : packet.stalls.entrySet()) {
            buf.m_130077_(entry.getKey());
            // The 16 cap must match the cap decode uses, or the two sides disagree on the limit.
            buf.m_130072_(entry.getValue().stallName, 16);
            buf.m_130130_(entry.getValue().styleId);
        }
    }
    
    public static SyncAllStallsS2C decode(FriendlyByteBuf buf) {
        // The count read here sets how many triples are consumed. A count larger than what was
        // actually written would read past the entries.
        int size = buf.m_130242_();
        Map<UUID, StallEntry> stalls = new HashMap<>();
        for (int i = 0; i < size; i++) {
            UUID uuid = buf.m_130259_();
            String stallName = buf.m_130136_(16);
            int styleId = buf.m_130242_();
            // If a UUID appeared twice in the stream, the later entry would replace the earlier
            // one. encode iterates a Map, so it writes each key once.
            stalls.put(uuid, new StallEntry(stallName, styleId));
        }
        return new SyncAllStallsS2C(stalls);
    }
    
    public static void handle(SyncAllStallsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // The map is replaced, not merged, so a stall missing from this packet disappears from
            // the client.
            ClientAllStallsCache.update(packet.stalls);
            LOGGER.debug("[SyncAllStalls] Received {} stalls from server", packet.stalls.size());
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Stall entry for transmission.
     */
    public static class StallEntry {
        public final String stallName;
        public final int styleId;
        
        public StallEntry(String stallName, int styleId) {
            this.stallName = stallName;
            this.styleId = styleId;
        }
        
        public StallStyle getStyle() {
            // Turning the numeric id into a style is left to StallStyle.fromId at read time. Only
            // the int travels over the wire.
            return StallStyle.fromId(styleId);
        }
    }
    
    /**
     * Client-side cache for all stalls.
     */
    public static class ClientAllStallsCache {
        /**
         * Shared static state read by client code between syncs. It is written only by update and
         * reset.
         */
        private static Map<UUID, StallEntry> stalls = new HashMap<>();
        /**
         * Goes up by one on every update, including one that carries the same stalls again. reset
         * sets it back to 0.
         */
        private static int cacheVersion = 0;
        
        public static void update(Map<UUID, StallEntry> newStalls) {
            // The copy means changes made later to the packet's map cannot reach the cache.
            stalls = new HashMap<>(newStalls);
            cacheVersion++;
        }
        
        public static boolean hasStall(UUID sellerId) {
            return stalls.containsKey(sellerId);
        }
        
        public static StallEntry getStall(UUID sellerId) {
            return stalls.get(sellerId);
        }
        
        public static Map<UUID, StallEntry> getAllStalls() {
            // The view wraps the map that is current at the time of the call. After a later update
            // it still shows the old map, but reset clears the current map in place, so a view
            // taken since the last update becomes empty.
            return Collections.unmodifiableMap(stalls);
        }
        
        public static int getCacheVersion() {
            return cacheVersion;
        }
        
        public static void reset() {
            // Clears the existing map instead of assigning a new one, which is what empties any
            // view handed out before.
            stalls.clear();
            cacheVersion = 0;
        }
    }
}
