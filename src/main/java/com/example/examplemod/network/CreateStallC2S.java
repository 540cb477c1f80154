/*
 * Carries a style id and a stall name from client to server, where the player's stall is created
 * or renamed. encode and decode both pass 16 as the name limit. handle runs on the server thread:
 * it trims and checks the name, range-checks the style id, and stores the stall through
 * MarketData.createOrUpdateStall. It then confirms to the sender with SyncOwnStallS2C and
 * broadcasts the complete stall list to every online player. Invalid input is only logged; the
 * player gets no message.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.stalls.StallStyle;
import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Packet sent from client to server to create or update a player's stall.
 * Includes stall name and selected style.
 */
public class CreateStallC2S {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    /**
     * Kept as a raw int so a decoded packet can hold any id until handle range-checks it.
     */
    private final int styleId;
    private final String stallName;
    
    /**
     * Converts the style to its id at construction, so both constructors end with the same field
     * state.
     */
    public CreateStallC2S(StallStyle style, String stallName) {
        this.styleId = style.getId();
        this.stallName = stallName;
    }
    
    public CreateStallC2S(int styleId, String stallName) {
        this.styleId = styleId;
        this.stallName = stallName;
    }
    
    public static void encode(CreateStallC2S packet, FriendlyByteBuf buf) {
        buf.m_130130_(packet.styleId);
        // The 16 here must stay in step with the 16 read in decode and the length check in handle.
        buf.m_130072_(packet.stallName, 16);  // Max 16 chars
    }
    
    public static CreateStallC2S decode(FriendlyByteBuf buf) {
        // Reads the style id first and then the name, matching encode's write order.
        int styleId = buf.m_130242_();
        String stallName = buf.m_130136_(16);
        return new CreateStallC2S(styleId, stallName);
    }
    
    public static void handle(CreateStallC2S packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer player = ctx.get().getSender();
            if (player == null) {
                LOGGER.warn("[CreateStall] No sender for packet");
                return;
            }
            
            LOGGER.info("[CreateStall] Player {} creating stall '{}' with style {}", 
                player.m_7755_().getString(), packet.stallName, packet.styleId);
            
            // Validate stall name
            String cleanName = packet.stallName.trim();
            // The name is trimmed first, so "  Shop  " is stored as "Shop" and a name of only
            // spaces becomes empty and is refused.
            if (cleanName.isEmpty() || cleanName.length() > 16) {
                LOGGER.warn("[CreateStall] Invalid stall name from {}: '{}'", 
                    player.m_7755_().getString(), packet.stallName);
                return;
            }
            
            // Validate style ID
            if (packet.styleId < 0 || packet.styleId >= StallStyle.count()) {
                LOGGER.warn("[CreateStall] Invalid style ID from {}: {}", 
                    player.m_7755_().getString(), packet.styleId);
                return;
            }
            
            // fromId is only reached with an id in [0, count()). If count() is 4, ids 0 to 3 pass.
            StallStyle style = StallStyle.fromId(packet.styleId);
            
            // Save stall to market data
            MarketData marketData = MarketData.get(player.m_284548_());
            // Keyed by the player's UUID, so a second request from the same player updates that
            // player's stall.
            marketData.createOrUpdateStall(player.m_20148_(), cleanName, style);
            
            // Send confirmation back to the player
            NetworkHandler.sendToPlayer(player, new SyncOwnStallS2C(cleanName, style));
            
            // Broadcast updated stall list to ALL online players so they see the new stall name
            Map<UUID, MarketData.PlayerStallInfo> allStalls = marketData.getAllStalls();
            // Cuts each stored stall down to name and style id for the packet. Every stored stall
            // is included, not only those of online players.
            Map<UUID, SyncAllStallsS2C.StallEntry> stallEntries = new HashMap<>();
            for (Map.Entry<UUID, MarketData.PlayerStallInfo> entry : allStalls.entrySet()) {
                stallEntries.put(entry.getKey(), new SyncAllStallsS2C.StallEntry(
                    entry.getValue().getStallName(),
                    entry.getValue().getStyle().getId()
                ));
            }
            // One packet instance is built once and sent to every recipient.
            SyncAllStallsS2C stallsPacket = new SyncAllStallsS2C(stallEntries);
            for (ServerPlayer onlinePlayer : player.m_20194_().m_6846_().m_11314_()) {
                NetworkHandler.sendToPlayer(onlinePlayer, stallsPacket);
            }
            
            // The player count is read at logging time.
            LOGGER.info("[CreateStall] Successfully created stall '{}' for player {} with style {} - broadcast to {} players",
                cleanName, player.m_7755_().getString(), style.getDisplayName(), player.m_20194_().m_6846_().m_11309_());
        });
        ctx.get().setPacketHandled(true);
    }
    
    public int getStyleId() {
        return styleId;
    }
    
    public String getStallName() {
        return stallName;
    }
}
