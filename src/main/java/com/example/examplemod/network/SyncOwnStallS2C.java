/*
 * Tells one client whether it owns a stall and, if so, the stall's name and style. The stall data
 * is sent only behind a leading boolean flag. handle copies the decoded values into a static
 * client cache. That cache tracks a version number so screens can detect both setting and clearing
 * of the stall.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.stalls.StallStyle;
import com.mojang.logging.LogUtils;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * Sync packet: Server -> Client containing the player's own stall.
 */
public class SyncOwnStallS2C {
    private static final Logger LOGGER = LogUtils.getLogger();
    
    private final boolean hasStall;
    private final String stallName;
    private final int styleId;
    
    /**
     * Builds the no-stall form. Its empty name and id 0 are never written, because encode stops
     * after the flag.
     */
    public SyncOwnStallS2C() {
        this.hasStall = false;
        this.stallName = "";
        this.styleId = 0;
    }
    
    /**
     * Stores the style as its numeric id, since only the int is encoded. A null style would fail
     * here.
     */
    public SyncOwnStallS2C(String stallName, StallStyle style) {
        this.hasStall = true;
        this.stallName = stallName;
        this.styleId = style.getId();
    }
    
    /**
     * Used by decode, which calls it only when the flag read is true.
     */
    public SyncOwnStallS2C(boolean hasStall, String stallName, int styleId) {
        this.hasStall = hasStall;
        this.stallName = stallName;
        this.styleId = styleId;
    }
    
    public static void encode(SyncOwnStallS2C packet, FriendlyByteBuf buf) {
        buf.writeBoolean(packet.hasStall);
        // A no-stall packet is a single boolean. A stall packet adds the name, capped at 16, and
        // the style id, in that order.
        if (packet.hasStall) {
            buf.m_130072_(packet.stallName, 16);
            buf.m_130130_(packet.styleId);
        }
    }
    
    public static SyncOwnStallS2C decode(FriendlyByteBuf buf) {
        boolean hasStall = buf.readBoolean();
        // Mirrors encode. The name and id are read only when the flag says they were written.
        if (hasStall) {
            String stallName = buf.m_130136_(16);
            int styleId = buf.m_130242_();
            return new SyncOwnStallS2C(hasStall, stallName, styleId);
        } else {
            return new SyncOwnStallS2C();
        }
    }
    
    public static void handle(SyncOwnStallS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            // A true flag sets the cache and a false one clears it. Either way the cache version
            // goes up by one.
            if (packet.hasStall) {
                ClientOwnStallCache.setStall(packet.stallName, StallStyle.fromId(packet.styleId));
                LOGGER.debug("[SyncOwnStall] Client received own stall: '{}' style {}", packet.stallName, packet.styleId);
            } else {
                ClientOwnStallCache.clearStall();
                LOGGER.debug("[SyncOwnStall] Client has no stall");
            }
        });
        ctx.get().setPacketHandled(true);
    }
    
    /**
     * Client-side cache of the player's own stall.
     */
    public static class ClientOwnStallCache {
        private static boolean hasStall = false;
        private static String stallName = "";
        /**
         * Starts at StallStyle.DEFAULT rather than null, so getStallStyle() returns a value even
         * before any sync.
         */
        private static StallStyle stallStyle = StallStyle.DEFAULT;
        private static int cacheVersion = 0;
        
        public static void setStall(String name, StallStyle style) {
            hasStall = true;
            stallName = name;
            stallStyle = style;
            // Incremented on both set and clear, so two clears in a row still produce two version
            // changes.
            cacheVersion++;
        }
        
        public static void clearStall() {
            hasStall = false;
            stallName = "";
            stallStyle = StallStyle.DEFAULT;
            cacheVersion++;
        }
        
        public static boolean hasStall() { return hasStall; }
        public static String getStallName() { return stallName; }
        public static StallStyle getStallStyle() { return stallStyle; }
        public static int getCacheVersion() { return cacheVersion; }
        
        public static void reset() {
            hasStall = false;
            stallName = "";
            stallStyle = StallStyle.DEFAULT;
            // Unlike clearStall, this puts the version back to 0 as well. A reader holding an
            // older non-zero version would still see it differ.
            cacheVersion = 0;
        }
    }
}
