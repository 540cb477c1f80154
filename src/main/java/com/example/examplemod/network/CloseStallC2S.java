/*
 * Handles an empty client request to close the sender's own stall. On the server thread it asks
 * MarketData to close the stall keyed by the player's UUID. Only if a stall was actually removed
 * does it send the closer their own-stall status and broadcast the full list of remaining stalls
 * to every online player.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class CloseStallC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * The packet has no payload, so encode writes nothing and decode reads nothing.
     */
    public static void encode(CloseStallC2S packet, FriendlyByteBuf buf) {
    }
    
    public static CloseStallC2S decode(FriendlyByteBuf buf) {
        return new CloseStallC2S();
    }
    
    public static void handle(CloseStallC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                LOGGER.warn("[CloseStall] No sender for packet");
                return;
            }
            
            LOGGER.info("[CloseStall] Player {} closing their stall", player.m_7755_().getString());
            
            MarketData marketData = MarketData.get(player.m_284548_());
            // The result says whether a stall existed; on false the handler only logs a warning
            // and sends nothing.
            boolean removed = marketData.closeStall(player.m_20148_());
            
            if (removed) {
                // Send updated own stall status to the player
                NetworkHandler.sendToPlayer(player, new SyncOwnStallS2C());
                
                // Broadcast updated stalls list to ALL online players
                Map<UUID, MarketData.PlayerStallInfo> allStalls = marketData.getAllStalls();
                // Each remaining stall is reduced to its name and the numeric id of its
                // StallStyle, so the whole list can travel in one packet.
                Map<UUID, SyncAllStallsS2C.StallEntry> entries = new HashMap<>();
                for (Map.Entry<UUID, MarketData.PlayerStallInfo> entry : allStalls.entrySet()) {
                    entries.put(entry.getKey(), new SyncAllStallsS2C.StallEntry(
                        entry.getValue().getStallName(),
                        entry.getValue().getStyle().getId()
                    ));
                }
                // The packet is built once and the same instance is sent to every online player.
                SyncAllStallsS2C allStallsPacket = new SyncAllStallsS2C(entries);
                
                for (ServerPlayer onlinePlayer : player.m_20194_().m_6846_().m_11314_()) {
                    NetworkHandler.sendToPlayer(onlinePlayer, allStallsPacket);
                    LOGGER.debug("[CloseStall] Broadcast updated stalls list to {}", onlinePlayer.m_7755_().getString());
                }
                
                LOGGER.info("[CloseStall] Successfully closed stall for {}", player.m_7755_().getString());
            } else {
                LOGGER.warn("[CloseStall] Player {} had no stall to close", player.m_7755_().getString());
            }
        });
        // Marked handled right after queueing, before the close has run.
        ctx.get().setPacketHandled(true);
    }
}
