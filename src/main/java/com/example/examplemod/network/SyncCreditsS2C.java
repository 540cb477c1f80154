package com.example.examplemod.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: the player's full credits balance.
 */
public class SyncCreditsS2C {
    private final long credits;

    public SyncCreditsS2C(long credits) {
        this.credits = credits;
    }

    public long getCredits() {
        return credits;
    }

    public static void encode(SyncCreditsS2C packet, FriendlyByteBuf buf) {
        buf.m_130103_(packet.credits);
    }

    public static SyncCreditsS2C decode(FriendlyByteBuf buf) {
        return new SyncCreditsS2C(buf.m_130258_());
    }

    public static void handle(SyncCreditsS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // The cache uses only common classes, so it is set directly, like the stall caches.
        ctx.get().enqueueWork(() -> ClientCreditsCache.setCredits(packet.credits));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-side copy of the player's balance (HUD and Browse tab).
     */
    public static class ClientCreditsCache {
        private static long credits = 0;

        public static long getCredits() { return credits; }

        public static void setCredits(long value) { credits = value; }
    }
}
