/*
 * Carries one item's seven-day sale statistics from server to client and stores them in the
 * client-side cache. encode writes the identity key and a flag, and writes five long values only
 * when the flag is set. decode reads them back in the same order, filling zeros when the flag is
 * clear. handle queues handleClient on the receiving thread, and handleClient stores either the
 * full stats or an empty marker under the key.
 */
package com.example.examplemod.network;

import com.example.examplemod.client.ClientSoldStatsCache;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Server to Client: Send sold stats for a single item.
 * 
 * The stat values are only written when hasData is set.
 */
public class SyncSoldStatsS2C {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Passed to both the key write in encode and the key read in decode, so the two sides must
     * keep using the same value.
     */
    private static final int MAX_IDENTITY_KEY_LENGTH = 512;
    
    private final String identityKey;
    private final boolean hasData;
    private final long unitsSold7d;
    private final long salesCount7d;
    /**
     * Divided by unitsSold7d in getAvgSoldUnitPrice to give a quantity-weighted average price.
     */
    private final long sumPriceQty7d;
    private final long lastSoldAtMs;
    private final long lastSoldUnitPrice;
    
    public SyncSoldStatsS2C(String identityKey, boolean hasData, long unitsSold7d, 
            long salesCount7d, long sumPriceQty7d, long lastSoldAtMs, long lastSoldUnitPrice) {
        this.identityKey = identityKey;
        this.hasData = hasData;
        this.unitsSold7d = unitsSold7d;
        this.salesCount7d = salesCount7d;
        this.sumPriceQty7d = sumPriceQty7d;
        this.lastSoldAtMs = lastSoldAtMs;
        this.lastSoldUnitPrice = lastSoldUnitPrice;
    }
    
    public String getIdentityKey() { return identityKey; }
    public boolean hasData() { return hasData; }
    public long getUnitsSold7d() { return unitsSold7d; }
    public long getSalesCount7d() { return salesCount7d; }
    public long getSumPriceQty7d() { return sumPriceQty7d; }
    public long getLastSoldAtMs() { return lastSoldAtMs; }
    public long getLastSoldUnitPrice() { return lastSoldUnitPrice; }
    
    /**
     * Integer division truncates: a sumPriceQty7d of 250 over unitsSold7d of 3 gives 83. A unit
     * count of zero or below returns 0 instead of dividing by zero.
     */
    public long getAvgSoldUnitPrice() {
        if (unitsSold7d <= 0) return 0;
        return sumPriceQty7d / unitsSold7d;
    }
    
    /**
     * Without data the packet holds only the key and the flag; decode depends on this exact field
     * order.
     */
    public static void encode(SyncSoldStatsS2C packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.identityKey, MAX_IDENTITY_KEY_LENGTH);
        buf.writeBoolean(packet.hasData);
        if (packet.hasData) {
            buf.m_130103_(packet.unitsSold7d);
            buf.m_130103_(packet.salesCount7d);
            buf.m_130103_(packet.sumPriceQty7d);
            buf.m_130103_(packet.lastSoldAtMs);
            buf.m_130103_(packet.lastSoldUnitPrice);
        }
    }
    
    public static SyncSoldStatsS2C decode(FriendlyByteBuf buf) {
        String identityKey = buf.m_130136_(MAX_IDENTITY_KEY_LENGTH);
        boolean hasData = buf.readBoolean();
        // Java evaluates constructor arguments left to right, so the five reads fill unitsSold7d,
        // salesCount7d, sumPriceQty7d, lastSoldAtMs and lastSoldUnitPrice in the order encode
        // wrote them.
        if (hasData) {
            return new SyncSoldStatsS2C(
                identityKey, true,
                buf.m_130258_(), buf.m_130258_(), buf.m_130258_(),
                buf.m_130258_(), buf.m_130258_()
            );
        } else {
            // No stat values follow a false flag, so the fields are zeroed rather than read.
            return new SyncSoldStatsS2C(identityKey, false, 0, 0, 0, 0, 0);
        }
    }
    
    /**
     * enqueueWork defers the cache update to the main thread, and DistExecutor runs handleClient
     * only on the client dist. The packet is marked handled immediately, before the queued work
     * runs.
     */
    public static void handle(SyncSoldStatsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() ->
                DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> handleClient(packet))
        );
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * The average in the debug log is recomputed from the packet fields, not read back from the
     * cache.
     */
    private static void handleClient(SyncSoldStatsS2C packet) {
        if (packet.hasData) {
            ClientSoldStatsCache.put(packet.identityKey, new ClientSoldStatsCache.CachedSoldStats(
                packet.unitsSold7d,
                packet.salesCount7d,
                packet.sumPriceQty7d,
                packet.lastSoldAtMs,
                packet.lastSoldUnitPrice
            ));
            LOGGER.debug("[SoldStats] Cached stats for {}: {} units, avg {}", 
                packet.identityKey, packet.unitsSold7d, packet.getAvgSoldUnitPrice());
        } else {
            // No data: cache an empty marker
            ClientSoldStatsCache.putEmpty(packet.identityKey);
            LOGGER.debug("[SoldStats] Cached empty marker for {}", packet.identityKey);
        }
    }
}
