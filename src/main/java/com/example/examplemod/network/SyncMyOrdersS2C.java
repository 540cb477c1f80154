/*
 * Carries the player's active orders to the client and stores them in a static cache for the
 * screens to read. The public constructor serializes each active MarketOrder into a tag and skips
 * inactive ones. encode puts the list under "orders" in one compound tag, decode reads it back
 * through the private constructor, and handle replaces the cache on the main thread.
 */
package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketOrder;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: the player's active orders, as MarketOrder tags.
 */
public class SyncMyOrdersS2C {
    private final ListTag orders;

    public SyncMyOrdersS2C(List<MarketOrder> playerOrders) {
        this.orders = new ListTag();
        for (MarketOrder order : playerOrders) {
            // Filtering happens on the server. For example, four orders with one inactive send
            // three tags.
            if (order.isActive()) {
                orders.add(order.serializeNBT());
            }
        }
    }

    private SyncMyOrdersS2C(ListTag orders) {
        this.orders = orders;
    }

    public static void encode(SyncMyOrdersS2C packet, FriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("orders", packet.orders);
        buf.m_130079_(tag);
    }

    public static SyncMyOrdersS2C decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        // A missing tag decodes to an empty list rather than null.
        return new SyncMyOrdersS2C(tag != null ? tag.m_128437_("orders", 10) : new ListTag());
    }

    public static void handle(SyncMyOrdersS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> ClientMyOrdersCache.setOrders(packet.orders));
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-side copy of the player's own orders. Never null.
     */
    public static class ClientMyOrdersCache {
        private static ListTag orders = new ListTag();

        public static ListTag getOrders() { return orders; }

        public static void setOrders(ListTag newOrders) {
            // A null argument resets the cache to an empty list, so getOrders never returns null.
            orders = newOrders != null ? newOrders : new ListTag();
        }
    }
}
