package com.example.examplemod.marketplace;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A sale event recorded when an order is filled.
 * Represents a single transaction at a point in time.
 */
public class SaleEvent {
    private final long soldAtMs;           // Epoch millis when sale occurred
    private final UUID sellerUuid;         // Player who created the SELL order
    private final UUID buyerUuid;          // Player who created the BUY order (the one who filled it)
    private final String identityKey;      // Base identity key of the item
    private final int quantity;            // Quantity sold in this event
    private final long unitPriceCredits;   // Price per unit at time of sale
    
    /**
     * Values are stored as given. Nothing is validated or checked for null.
     */
    public SaleEvent(long soldAtMs, UUID sellerUuid, UUID buyerUuid, String identityKey, 
                     int quantity, long unitPriceCredits) {
        this.soldAtMs = soldAtMs;
        this.sellerUuid = sellerUuid;
        this.buyerUuid = buyerUuid;
        this.identityKey = identityKey;
        this.quantity = quantity;
        this.unitPriceCredits = unitPriceCredits;
    }
    
    public long getSoldAtMs() { return soldAtMs; }
    public UUID getSellerUuid() { return sellerUuid; }
    public UUID getBuyerUuid() { return buyerUuid; }
    public String getIdentityKey() { return identityKey; }
    public int getQuantity() { return quantity; }
    public long getUnitPriceCredits() { return unitPriceCredits; }
    /**
     * quantity is widened to long before multiplying, so large totals don't wrap at int range. For
     * example, 2,000,000 units at 5,000 gives 10,000,000,000.
     */
    public long getTotalCredits() { return (long) quantity * unitPriceCredits; }
    
    /**
     * Serialize to NBT.
     */
    public CompoundTag serializeNBT() {
        // Key names must match those read in fromNBT.
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("soldAtMs", soldAtMs);
        tag.m_128362_("sellerUuid", sellerUuid);
        tag.m_128362_("buyerUuid", buyerUuid);
        tag.m_128359_("identityKey", identityKey);
        tag.m_128405_("quantity", quantity);
        tag.m_128356_("unitPriceCredits", unitPriceCredits);
        return tag;
    }
    
    /**
     * Deserialize from NBT.
     */
    public static SaleEvent fromNBT(CompoundTag tag) {
        // The quantity key is read back as an int, matching how serializeNBT writes it.
        return new SaleEvent(
            tag.m_128454_("soldAtMs"),
            tag.m_128342_("sellerUuid"),
            tag.m_128342_("buyerUuid"),
            tag.m_128461_("identityKey"),
            tag.m_128451_("quantity"),
            tag.m_128454_("unitPriceCredits")
        );
    }
    
    @Override
    public String toString() {
        return "SaleEvent{" +
               "identityKey='" + identityKey + '\'' +
               ", qty=" + quantity +
               ", unitPrice=" + unitPriceCredits +
               ", soldAt=" + soldAtMs +
               '}';
    }
}
