/*
 * Stores purchase records as CompoundTags, keyed by a random UUID string and kept in insertion
 * order, as world saved data. recordPurchase builds each record with both collection flags false.
 * markCollected and markSellerCollected set those flags in place on the stored tag.
 * getPlayerPurchases returns copies, while getPurchaseData returns the stored tag itself. Records
 * are never removed one at a time, only all together by clearAllPurchases.
 */
package com.example.examplemod.marketplace;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Purchase records waiting to be collected: the buyer collects the items (CollectPurchaseC2S,
 * "collected") and the seller collects the credits (CollectSalesC2S, "sellerCollected").
 * Record keys: purchaseId, buyer, seller, itemId, itemStackNBT, quantity, totalPrice, collected,
 * sellerCollected, timestamp.
 */
public class PurchaseData extends SavedData {
    private static final String DATA_NAME = "marketplace_purchases";

    private final Map<String, CompoundTag> purchases = new LinkedHashMap<>();

    public static PurchaseData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PurchaseData::load,
                PurchaseData::new,
                DATA_NAME
        );
    }

    public String recordPurchase(UUID buyer, UUID seller, String itemId, CompoundTag itemStackNBT,
                                 long quantity, long totalPrice, long timestamp) {
        // A fresh random UUID string serves as both the record's key and its stored purchaseId.
        // Collisions are not checked.
        String purchaseId = UUID.randomUUID().toString();
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("purchaseId", purchaseId);
        tag.m_128362_("buyer", buyer);
        tag.m_128362_("seller", seller);
        tag.m_128359_("itemId", itemId);
        // The item tag is copied the way getPlayerPurchases copies records, so later edits to the
        // caller's tag don't reach the record. A null tag is stored as an empty one.
        tag.m_128365_("itemStackNBT", itemStackNBT != null ? itemStackNBT.m_6426_() : new CompoundTag());
        tag.m_128356_("quantity", quantity);
        tag.m_128356_("totalPrice", totalPrice);
        tag.m_128379_("collected", false);
        tag.m_128379_("sellerCollected", false);
        tag.m_128356_("timestamp", timestamp);
        purchases.put(purchaseId, tag);
        m_77762_();
        return purchaseId;
    }

    /**
     * The stored record, or null if unknown.
     */
    public CompoundTag getPurchaseData(String purchaseId) {
        // Unlike getPlayerPurchases, this returns the live tag, so edits made to it bypass
        // m_77762_.
        return purchases.get(purchaseId);
    }

    public void markCollected(String purchaseId) {
        CompoundTag tag = purchases.get(purchaseId);
        // An unknown id is ignored without flagging a change.
        if (tag != null) {
            tag.m_128379_("collected", true);
            m_77762_();
        }
    }

    public void markSellerCollected(String purchaseId) {
        CompoundTag tag = purchases.get(purchaseId);
        if (tag != null) {
            tag.m_128379_("sellerCollected", true);
            m_77762_();
        }
    }

    /**
     * Copies of the records where the player is the buyer or the seller, oldest first.
     */
    public List<CompoundTag> getPlayerPurchases(UUID playerId) {
        List<CompoundTag> result = new ArrayList<>();
        for (CompoundTag tag : purchases.values()) {
            // Either role matches. A record where the player is both buyer and seller is still
            // added once, because the test is a single or.
            if (playerId.equals(tag.m_128342_("buyer")) || playerId.equals(tag.m_128342_("seller"))) {
                result.add(tag.m_6426_());
            }
        }
        return result;
    }

    public void clearAllPurchases() {
        purchases.clear();
        m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (CompoundTag purchase : purchases.values()) {
            // The stored tags go into the list themselves, not copies.
            list.add(purchase);
        }
        tag.m_128365_("purchases", list);
        return tag;
    }

    public static PurchaseData load(CompoundTag tag) {
        PurchaseData data = new PurchaseData();
        ListTag list = tag.m_128437_("purchases", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag purchase = list.m_128728_(i);
            // Keyed by each record's own purchaseId, so ids stay the same across reloads. A
            // duplicate id keeps the last record.
            data.purchases.put(purchase.m_128461_("purchaseId"), purchase);
        }
        return data;
    }
}
