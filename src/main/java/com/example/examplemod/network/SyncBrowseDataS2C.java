package com.example.examplemod.network;

import com.example.examplemod.marketplace.MarketData;
import com.example.examplemod.marketplace.MarketOrder;
import com.example.examplemod.marketplace.gui.widget.MarketDataFreshnessTracker;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/**
 * Server to Client: every active SELL order of the market, as MarketOrder tags.
 */
public class SyncBrowseDataS2C {
    private final ListTag orders;

    /**
     * Takes a snapshot of the active SELL orders now.
     */
    public SyncBrowseDataS2C(MarketData marketData) {
        this.orders = new ListTag();
        for (MarketOrder order : marketData.getAllOrders()) {
            if (order.getType() == MarketOrder.OrderType.SELL && order.isActive()) {
                orders.add(order.serializeNBT());
            }
        }
    }

    private SyncBrowseDataS2C(ListTag orders) {
        this.orders = orders;
    }

    public static void encode(SyncBrowseDataS2C packet, FriendlyByteBuf buf) {
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("orders", packet.orders);
        buf.m_130079_(tag);
    }

    public static SyncBrowseDataS2C decode(FriendlyByteBuf buf) {
        CompoundTag tag = buf.m_130260_();
        return new SyncBrowseDataS2C(tag != null ? tag.m_128437_("orders", 10) : new ListTag());
    }

    public static void handle(SyncBrowseDataS2C packet, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ClientBrowseDataCache.setOrders(packet.orders);
            // Views reload when this version changes, so a partial fill with an unchanged order
            // count is seen too.
            MarketDataFreshnessTracker.markSynced();
        });
        ctx.get().setPacketHandled(true);
    }

    /**
     * Client-side copy of the active sell orders. Never null.
     */
    public static class ClientBrowseDataCache {
        private static ListTag orders = new ListTag();

        public static ListTag getOrders() { return orders; }

        public static void setOrders(ListTag newOrders) {
            orders = newOrders != null ? newOrders : new ListTag();
        }
    }
}
