/*
 * Sends a player's purchase records to the client as one list of compound tags and stores them in
 * a static client cache. The server-side constructor gathers the records that PurchaseData returns
 * for a UUID into a ListTag. encode wraps that list under "purchases" in one compound tag and
 * decode unwraps it through the private constructor. handle swaps the cache on the main thread, so
 * each sync replaces the whole list.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.PurchaseData;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: the purchase records where the player is the buyer or the seller.
 */
public class SyncCollectDataS2C {
    private final ListTag purchases;

    public SyncCollectDataS2C(PurchaseData purchaseData, UUID playerId) {
        this.purchases = new ListTag();
        // Records keep the order in which getPlayerPurchases returns them.
        for (CompoundTag purchase : purchaseData.getPlayerPurchases(playerId)) {
            purchases.add(purchase);
        }
    }

    private SyncCollectDataS2C(ListTag purchases) {
        this.purchases = purchases;
    }

    public static void encode(SyncCollectDataS2C packet, FriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("purchases", packet.purchases);
        buf.m_130079_(tag);
    }

    public static SyncCollectDataS2C decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A missing tag decodes to an empty list, so the cache is never handed null from here.
        return new SyncCollectDataS2C(tag != null ? tag.m_128437_("purchases", 10) : new ListTag());
    }

    public static void handle(SyncCollectDataS2C packet, Supplier<NetworkEvent.Context> ctx) {
        // No client-only guard is needed, because the cache uses only NBT classes.
        ctx.get().enqueueWork(() -> ClientCollectDataCache.setPurchases(packet.purchases));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-side copy of the player's records. Never null, and mutable: CollectTab stores its
     * button bounds in these tags.
     */
    public static class ClientCollectDataCache {
        private static ListTag purchases = new ListTag();

        public static ListTag getPurchases() { return purchases; }

        /**
         * A null argument resets the cache to an empty list, so getPurchases never returns null.
         */
        public static void setPurchases(ListTag newPurchases) {
            purchases = newPurchases != null ? newPurchases : new ListTag();
        }
    }
}
