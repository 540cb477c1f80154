package com.example.examplemod.marketplace.gui.widget;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * All active browse orders that share one item identity (item + NBT), one row per order.
 */
public class AggregatedListing {

    private final ItemStack displayStack;
    private final String itemKey;
    /**
     * Insertion order; getRowsSortedByPrice sorts a copy.
     */
    private final List<ListingRow> rows = new ArrayList<>();

    public AggregatedListing(ItemStack displayStack, String itemKey) {
        this.displayStack = displayStack;
        this.itemKey = itemKey;
    }

    public void addListing(String sellerName, int qty, long unitPrice, String orderId, UUID sellerId) {
        rows.add(new ListingRow(sellerName, qty, unitPrice, orderId, sellerId));
    }

    public String getItemKey() {
        return itemKey;
    }

    public ItemStack getDisplayStack() {
        return displayStack;
    }

    /**
     * Lowest unit price among the rows, 0 with no rows.
     */
    public long getMinPrice() {
        return rows.stream().mapToLong(ListingRow::getUnitPrice).min().orElse(0L);
    }

    public int getTotalAvailable() {
        return rows.stream().mapToInt(ListingRow::getQty).sum();
    }

    /**
     * A fresh list, cheapest first. The sort is stable, so equal prices keep insertion order.
     */
    public List<ListingRow> getRowsSortedByPrice() {
        List<ListingRow> sorted = new ArrayList<>(rows);
        sorted.sort(Comparator.comparingLong(ListingRow::getUnitPrice));
        return sorted;
    }

    public ListingRow getCheapestRow() {
        List<ListingRow> sorted = getRowsSortedByPrice();
        return sorted.isEmpty() ? null : sorted.get(0);
    }

    /**
     * One seller's order within the listing.
     */
    public static class ListingRow {
        private final String sellerName;
        private final int qty;
        private final long unitPrice;
        private final String orderId;
        private final UUID sellerId;

        public ListingRow(String sellerName, int qty, long unitPrice, String orderId, UUID sellerId) {
            this.sellerName = sellerName;
            this.qty = qty;
            this.unitPrice = unitPrice;
            this.orderId = orderId;
            this.sellerId = sellerId;
        }

        public String getSellerName() {
            return sellerName;
        }

        public int getQty() {
            return qty;
        }

        public long getUnitPrice() {
            return unitPrice;
        }

        public String getOrderId() {
            return orderId;
        }

        public UUID getSellerId() {
            return sellerId;
        }
    }
}
