/*
 * Carries one identity key from client to server and answers it with a SyncSoldStatsS2C holding
 * that key's seven-day sale figures. The queued server work checks the sender, the level and the
 * key, looks the key up in SoldStatsService, and always replies when the key passes the checks:
 * real figures if data exists, a flagged all-zero reply otherwise.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.SoldStatsData;
import com.example.examplemod.marketplace.SoldStatsService;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Client -> Server packet to request sold statistics for a single identity.
 */
public class RequestSoldStatsC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One cap shared by encode, decode and the check in handle, so all three agree on the longest
     * key allowed.
     */
    private static final int MAX_IDENTITY_KEY_LENGTH = 512;
    
    private final String identityKey;
    
    public RequestSoldStatsC2S(String identityKey) {
        this.identityKey = identityKey;
    }
    
    public String getIdentityKey() {
        return identityKey;
    }
    
    public static void encode(RequestSoldStatsC2S packet, FriendlyByteBuf buf) {
        buf.m_130072_(packet.identityKey, MAX_IDENTITY_KEY_LENGTH);
    }
    
    public static RequestSoldStatsC2S decode(FriendlyByteBuf buf) {
        // Reads with the same cap encode wrote with, so the buffer position stays in step.
        return new RequestSoldStatsC2S(buf.m_130136_(MAX_IDENTITY_KEY_LENGTH));
    }
    
    public static void handle(RequestSoldStatsC2S packet, Supplier<NetworkEvent.Context> ctx) {
        // The lookup and the reply run in queued work, not directly on the network thread.
        // Everything from the sender check onward happens at that later point.
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            // Without a sending player there is no one to reply to and no level to read, so the
            // request is dropped.
            if (player == null) return;
            
            Level level = player.m_9236_();
            // The pattern binds serverLevel, which SoldStatsService.getStats needs. Any other
            // level type ends the handler with no reply.
            if (!(level instanceof ServerLevel serverLevel)) return;
            
            String identityKey = packet.identityKey;
            // Rejects null, empty and over-long keys. For example, a 513-character key is logged
            // and dropped, and the client gets no reply at all, unlike a valid key with no data.
            if (identityKey == null || identityKey.isEmpty() || identityKey.length() > MAX_IDENTITY_KEY_LENGTH) {
                LOGGER.warn("[SoldStats] Invalid identity key request from {}", player.m_36316_().getName());
                return;
            }
            
            // Get stats from SoldStatsService
            SoldStatsData.SoldStats7d stats = SoldStatsService.getStats(serverLevel, identityKey);
            
            LOGGER.info("[SoldStats] Request received for '{}' from {} - hasData={}", 
                identityKey,
                player.m_36316_().getName(),
                stats != null && stats.hasData());
            
            // A null result and a result with no data are treated the same, so callers can rely on
            // the boolean in the reply rather than on zeros.
            if (stats != null && stats.hasData()) {
                // Includes the raw unit price of the last sale
                NetworkHandler.sendToPlayer(player, new SyncSoldStatsS2C(
                    identityKey,
                    true,
                    stats.getUnitsSold(),
                    stats.getSalesCount(),
                    stats.getSumPriceQty(),
                    stats.getLastSoldAtMs(),
                    stats.getLastSoldUnitPrice()
                ));
                // Reports the average from getAvgSoldUnitPrice only in this log line. The packet
                // carries unitsSold, salesCount and the price-times-quantity sum, from which an
                // average can be rebuilt.
                LOGGER.debug("[SoldStats] Sent stats for {} to {}: {} units, avg {}", 
                    identityKey,
                    player.m_36316_().getName(),
                    stats.getUnitsSold(),
                    stats.getAvgSoldUnitPrice());
            } else {
                // Send empty response
                NetworkHandler.sendToPlayer(player, new SyncSoldStatsS2C(
                    identityKey,
                    false,
                    0L, 0L, 0L, 0L, 0L
                ));
                // The empty reply echoes the key, so the client can match it to the request that
                // caused it.
                LOGGER.debug("[SoldStats] No stats for {} - sent empty response to {}", 
                    identityKey,
                    player.m_36316_().getName());
            }
        });
        // Runs right away, before the queued work executes, marking the packet consumed whatever
        // the outcome of the checks.
        ctx.get().setPacketHandled(true);
    }
}
