/*
 * MarketOrder holds one buy or sell order: a fixed item and unit price, a requested quantity and a
 * filled quantity, and a status that fill, addQuantity and cancel move between ACTIVE,
 * PARTIALLY_FILLED, FILLED and CANCELLED. isActive decides whether the order can still be matched.
 * serializeNBT and deserializeNBT write and restore every field, including the id and timestamps,
 * through a CompoundTag keyed by field name.
 */
package com.example.examplemod.marketplace;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * Represents a single market order (BUY or SELL).
 * Serializable to NBT for persistence.
 */
public class MarketOrder {
    public enum OrderType {
        BUY, SELL
    }

    /**
     * isActive treats both ACTIVE and PARTIALLY_FILLED as matchable, and only cancel sets
     * CANCELLED.
     */
    public enum OrderStatus {
        ACTIVE,
        PARTIALLY_FILLED,
        FILLED,
        CANCELLED
    }

    private final String orderId; // Unique order identifier
    private final UUID playerUUID; // Player who created the order
    private final String playerName; // Player name for display
    private final OrderType type; // BUY or SELL
    private final String itemId; // Registry name (e.g., "minecraft:diamond_sword")
    private final CompoundTag itemStackNBT; // Full ItemStack NBT for matching
    private final long pricePerUnit; // Price per item in credits
    /**
     * Not final because addQuantity can raise it for SELL orders.
     */
    private long quantity; // Requested quantity
    /**
     * fill clamps this to quantity, so for orders built here it never exceeds quantity.
     */
    private long filledQuantity; // How much has been filled/fulfilled
    private final long createdTime; // Epoch millis
    private long lastModified; // Epoch millis of last update
    private OrderStatus status;
    /**
     * Defaults to 0 for new orders until setSlotNumber is called.
     */
    private int slotNumber; // Market slot number
    /**
     * Defaults to false and is not a constructor parameter, so deserializeNBT assigns it directly
     * after construction.
     */
    private boolean autoStock;

    public MarketOrder(UUID playerUUID, String playerName, OrderType type, String itemId,
            CompoundTag itemStackNBT, long pricePerUnit, long quantity) {
        // Each new order gets a random UUID string, and the log lines print its first eight
        // characters as a short tag.
        this.orderId = UUID.randomUUID().toString();
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        // A null tag is replaced with an empty one, so getItemStackNBT and serializeNBT never see
        // null.
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = 0;
        // createdTime and lastModified start equal; later mutators advance only lastModified.
        this.createdTime = System.currentTimeMillis();
        this.lastModified = this.createdTime;
        this.status = OrderStatus.ACTIVE;
    }

    // Constructor for deserialization - properly sets all final fields
    private MarketOrder(String orderId, UUID playerUUID, String playerName, OrderType type,
            String itemId, CompoundTag itemStackNBT, long pricePerUnit,
            long quantity, long filledQuantity, long createdTime, long lastModified,
            OrderStatus status, int slotNumber) {
        // Restores the saved id and timestamps instead of generating new ones, so a reloaded order
        // keeps its identity and history.
        this.orderId = orderId;
        this.playerUUID = playerUUID;
        this.playerName = playerName;
        this.type = type;
        this.itemId = itemId;
        this.itemStackNBT = itemStackNBT != null ? itemStackNBT : new CompoundTag();
        this.pricePerUnit = pricePerUnit;
        this.quantity = quantity;
        this.filledQuantity = filledQuantity;
        this.createdTime = createdTime;
        this.lastModified = lastModified;
        this.status = status;
        this.slotNumber = slotNumber;
    }

    /**
     * Fill part of this order with a transaction.
     * 
     * @param amount The amount to fill
     */
    public void fill(long amount) {
        long beforeFilled = this.filledQuantity;

        // The increase is capped at the remaining amount. For example, with quantity 10 and 7
        // filled, fill(5) sets filledQuantity to 10 and logs an actual fill of 3.
        this.filledQuantity = Math.min(this.filledQuantity + amount, this.quantity);
        this.lastModified = System.currentTimeMillis();

        long afterFilled = this.filledQuantity;
        long actualFilled = afterFilled - beforeFilled;

        System.out.println(String.format(
                "[MarketOrder] FILL TRANSACTION - Order: %s, Thread: %s, Requested: %d, Actual: %d, Before: %d/%d, After: %d/%d",
                orderId.substring(0, 8), Thread.currentThread().getName(), amount, actualFilled,
                beforeFilled, quantity, afterFilled, quantity));

        // When filledQuantity reaches quantity the status becomes FILLED; any positive fill below
        // that becomes PARTIALLY_FILLED. A fill that leaves the amount at 0 keeps the current
        // status.
        if (this.filledQuantity >= this.quantity) {
            this.status = OrderStatus.FILLED;
        } else if (this.filledQuantity > 0) {
            this.status = OrderStatus.PARTIALLY_FILLED;
        }
    }

    /**
     * Cancel this order.
     */
    public void cancel() {
        this.status = OrderStatus.CANCELLED;
        this.lastModified = System.currentTimeMillis();
    }

    /**
     * Get remaining quantity to fill.
     */
    public long getRemainingQuantity() {
        // Stays non-negative as long as filledQuantity stays within quantity.
        return quantity - filledQuantity;
    }

    /**
     * Check if order is still active and can be matched.
     */
    public boolean isActive() {
        // Matching code uses this check, so FILLED and CANCELLED orders are excluded.
        return status == OrderStatus.ACTIVE || status == OrderStatus.PARTIALLY_FILLED;
    }

    /**
     * Add more items/credits to this order (for SELL restocking).
     * Only valid for SELL orders that are currently active.
     * 
     * @param amount The amount to add
     * @return true if successful
     */
    public boolean addQuantity(long amount) {
        // Only SELL orders that are ACTIVE or PARTIALLY_FILLED, with a positive amount, can grow.
        // For example, quantity 10 with 4 filled plus 5 gives quantity 15 and 11 remaining, while
        // filledQuantity is left untouched.
        if (amount <= 0 || type != OrderType.SELL || !isActive()) {
            return false;
        }

        long beforeQty = quantity;
        long beforeFilled = filledQuantity;

        this.quantity += amount;
        this.lastModified = System.currentTimeMillis();

        System.out.println(String.format(
                "[MarketOrder] ADD_QUANTITY - Order: %s, Added: %d, Before: qty=%d/filled=%d, After: qty=%d/filled=%d, Remaining: %d",
                orderId.substring(0, 8), amount, beforeQty, beforeFilled,
                quantity, filledQuantity, getRemainingQuantity()));

        // If the order was filled but more quantity was just added,
        // downgrade status so it can be matched again
        if (this.status == OrderStatus.FILLED && this.quantity > this.filledQuantity) {
            this.status = OrderStatus.PARTIALLY_FILLED;
        }

        return true;
    }

    public boolean isAutoStock() {
        return autoStock;
    }

    public void setAutoStock(boolean autoStock) {
        // Toggling auto-stock counts as a modification, unlike setSlotNumber, which leaves
        // lastModified unchanged.
        this.autoStock = autoStock;
        this.lastModified = System.currentTimeMillis();
    }

    public boolean isFilled() {
        // Only FILLED counts, so a cancelled order with fills is not reported as filled.
        return status == OrderStatus.FILLED;
    }

    // ===== Getters =====

    public String getOrderId() {
        return orderId;
    }

    public UUID getPlayerUUID() {
        return playerUUID;
    }

    public String getPlayerName() {
        return playerName;
    }

    public OrderType getType() {
        return type;
    }

    public String getItemId() {
        return itemId;
    }

    public CompoundTag getItemStackNBT() {
        return itemStackNBT;
    }

    public long getPricePerUnit() {
        return pricePerUnit;
    }

    public long getQuantity() {
        return quantity;
    }

    public long getFilledQuantity() {
        return filledQuantity;
    }

    /**
     * Remaining units times unit price. For example, 3 remaining at 50 credits gives 150.
     */
    public long getRemainingCredits() {
        return getRemainingQuantity() * pricePerUnit;
    }

    public long getCreatedTime() {
        return createdTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public OrderStatus getStatus() {
        return status;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    // ===== NBT Serialization =====

    public CompoundTag serializeNBT() {
        // A null playerName is stored as "Unknown", matching the fallback deserializeNBT uses for
        // a missing key.
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("orderId", orderId);
        tag.m_128362_("playerUUID", playerUUID);
        tag.m_128359_("playerName", playerName != null ? playerName : "Unknown");
        tag.m_128359_("type", type.name());
        tag.m_128359_("itemId", itemId);
        tag.m_128365_("itemStackNBT", itemStackNBT);
        tag.m_128356_("pricePerUnit", pricePerUnit);
        tag.m_128356_("quantity", quantity);
        tag.m_128356_("filledQuantity", filledQuantity);
        tag.m_128356_("createdTime", createdTime);
        tag.m_128356_("lastModified", lastModified);
        tag.m_128359_("status", status.name());
        tag.m_128405_("slotNumber", slotNumber);
        tag.m_128379_("autoStock", autoStock);
        return tag;
    }

    public static MarketOrder deserializeNBT(CompoundTag tag) {
        // Optional keys fall back to defaults: slotNumber 0, playerName "Unknown", an empty item
        // tag, and autoStock false. The other keys are read directly, and valueOf throws
        // IllegalArgumentException if the stored type or status string names no constant.
        int slotNum = tag.m_128441_("slotNumber") ? tag.m_128451_("slotNumber") : 0;
        String playerName = tag.m_128441_("playerName") ? tag.m_128461_("playerName") : "Unknown";
        CompoundTag itemNBT = tag.m_128441_("itemStackNBT") ? tag.m_128469_("itemStackNBT") : new CompoundTag();
        boolean autoStockValue = tag.m_128441_("autoStock") && tag.m_128471_("autoStock");

        MarketOrder order = new MarketOrder(
                tag.m_128461_("orderId"),
                tag.m_128342_("playerUUID"),
                playerName,
                OrderType.valueOf(tag.m_128461_("type")),
                tag.m_128461_("itemId"),
                itemNBT,
                tag.m_128454_("pricePerUnit"),
                tag.m_128454_("quantity"),
                tag.m_128454_("filledQuantity"),
                tag.m_128454_("createdTime"),
                tag.m_128454_("lastModified"),
                OrderStatus.valueOf(tag.m_128461_("status")),
                slotNum);
        // The private constructor has no autoStock parameter, so the loaded flag is assigned here.
        order.autoStock = autoStockValue;
        return order;
    }
}
