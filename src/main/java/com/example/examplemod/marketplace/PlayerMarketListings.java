/*
 * Keeps, per seller UUID, a map from slot number to a listing record (order id, item id, quantity,
 * price), stored as world saved data. assignListing reserves a slot with an empty order id, and
 * setSlotOrderId later binds it to an order. getSlotByListingId finds a slot by order id, and
 * freeSlot or cleanupStaleSlots drops it. Each change that alters the maps calls m_77762_. m_7176_
 * flattens the nested maps into one list of slot tags, and load regroups them.
 */
package com.example.examplemod.marketplace;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * The 20 listing slots of each seller, numbered 1..20 (-1 means none, and an order's slot 0
 * means it has none). A slot is reserved by assignListing, linked to its order by
 * setSlotOrderId and freed on sale, unlist or rollback.
 */
public class PlayerMarketListings extends SavedData {
    private static final String DATA_NAME = "marketplace_listings";
    public static final int MAX_SLOTS = 20;

    private final Map<UUID, Map<Integer, ListingSlot>> sellers = new HashMap<>();

    public static PlayerMarketListings get(ServerLevel level) {
        // load rebuilds the instance from stored tags, and the no-argument constructor gives an
        // empty one when nothing is stored under DATA_NAME.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                PlayerMarketListings::load,
                PlayerMarketListings::new,
                DATA_NAME
        );
    }

    private Map<Integer, ListingSlot> slotsOf(UUID seller) {
        // TreeMap keeps slots in ascending order, so scans and saves visit the lowest numbers
        // first. computeIfAbsent also creates an empty map for an unknown seller, even on a lookup
        // such as setSlotOrderId.
        return sellers.computeIfAbsent(seller, k -> new TreeMap<>());
    }

    /**
     * Reserves the lowest free slot and returns its number, or -1 if all 20 are taken.
     */
    public int assignListing(UUID seller, String itemId, int quantity, long pricePerUnit) {
        Map<Integer, ListingSlot> slots = slotsOf(seller);
        // Scanning upward from 1 reuses a gap left by freeSlot before higher numbers; for slots
        // {1, 2, 4} it returns 3.
        for (int slot = 1; slot <= MAX_SLOTS; slot++) {
            if (!slots.containsKey(slot)) {
                // The order id starts empty, and cleanupStaleSlots frees any such slot, so
                // setSlotOrderId must run before the next cleanup.
                slots.put(slot, new ListingSlot("", itemId, quantity, pricePerUnit));
                m_77762_();
                return slot;
            }
        }
        return -1;
    }

    public void setSlotOrderId(UUID seller, int slot, String orderId) {
        ListingSlot listing = slotsOf(seller).get(slot);
        // An unknown slot is ignored, and nothing is changed.
        if (listing != null) {
            listing.orderId = orderId;
            m_77762_();
        }
    }

    /**
     * The slot holding that order, or -1.
     */
    public int getSlotByListingId(UUID seller, String orderId) {
        Map<Integer, ListingSlot> slots = sellers.get(seller);
        if (slots != null) {
            for (Map.Entry<Integer, ListingSlot> entry : slots.entrySet()) {
                // Reserved slots still hold "", so only an empty orderId argument matches them.
                // With the TreeMap order, the lowest matching slot wins.
                if (entry.getValue().orderId.equals(orderId)) {
                    return entry.getKey();
                }
            }
        }
        return -1;
    }

    /**
     * Frees the slot; an already free or unknown slot is left as it is.
     */
    public void freeSlot(UUID seller, int slot) {
        Map<Integer, ListingSlot> slots = sellers.get(seller);
        // remove returns null when nothing was there, so no change is flagged in that case.
        if (slots != null && slots.remove(slot) != null) {
            m_77762_();
        }
    }

    public boolean hasAvailableSlots(UUID seller) {
        Map<Integer, ListingSlot> slots = sellers.get(seller);
        // A seller with no map yet has every slot free. This counts entries, not the highest
        // number, so it agrees with assignListing only while stored slot numbers stay within
        // 1..20.
        return slots == null || slots.size() < MAX_SLOTS;
    }

    /**
     * Frees every slot of the seller whose order is unset, gone or no longer active.
     */
    public void cleanupStaleSlots(UUID seller, Collection<MarketOrder> allOrders) {
        Map<Integer, ListingSlot> slots = sellers.get(seller);
        if (slots == null || slots.isEmpty()) return;

        // Indexes the orders by id once, so each slot costs one lookup instead of a scan of every
        // order.
        Map<String, MarketOrder> byId = new HashMap<>();
        for (MarketOrder order : allOrders) {
            byId.put(order.getOrderId(), order);
        }

        boolean changed = false;
        Iterator<ListingSlot> it = slots.values().iterator();
        while (it.hasNext()) {
            ListingSlot listing = it.next();
            MarketOrder order = byId.get(listing.orderId);
            // allOrders must contain every order of this seller. A slot whose order is missing
            // from the collection is freed just like one whose order is inactive.
            if (listing.orderId.isEmpty() || order == null || !order.isActive()) {
                // Removing through the iterator avoids a ConcurrentModificationException while
                // walking the map.
                it.remove();
                changed = true;
            }
        }
        if (changed) {
            m_77762_();
        }
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Writes one tag per seller and slot, carrying the seller UUID so load can regroup them.
        for (Map.Entry<UUID, Map<Integer, ListingSlot>> seller : sellers.entrySet()) {
            for (Map.Entry<Integer, ListingSlot> entry : seller.getValue().entrySet()) {
                ListingSlot listing = entry.getValue();
                CompoundTag slotTag = new CompoundTag();
                slotTag.m_128362_("seller", seller.getKey());
                slotTag.m_128405_("slot", entry.getKey());
                slotTag.m_128359_("orderId", listing.orderId);
                slotTag.m_128359_("itemId", listing.itemId);
                slotTag.m_128405_("quantity", listing.quantity);
                slotTag.m_128356_("pricePerUnit", listing.pricePerUnit);
                list.add(slotTag);
            }
        }
        tag.m_128365_("listings", list);
        return tag;
    }

    public static PlayerMarketListings load(CompoundTag tag) {
        PlayerMarketListings data = new PlayerMarketListings();
        ListTag list = tag.m_128437_("listings", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag slotTag = list.m_128728_(i);
            // If the same seller and slot appear twice, the later tag overwrites the earlier one.
            data.slotsOf(slotTag.m_128342_("seller")).put(slotTag.m_128451_("slot"),
                new ListingSlot(slotTag.m_128461_("orderId"), slotTag.m_128461_("itemId"),
                    slotTag.m_128451_("quantity"), slotTag.m_128454_("pricePerUnit")));
        }
        return data;
    }

    private static class ListingSlot {
        String orderId;
        final String itemId;
        final int quantity;
        final long pricePerUnit;

        ListingSlot(String orderId, String itemId, int quantity, long pricePerUnit) {
            // A null order id is stored as "", so the equals and isEmpty calls elsewhere never
            // meet null.
            this.orderId = orderId == null ? "" : orderId;
            this.itemId = itemId;
            this.quantity = quantity;
            this.pricePerUnit = pricePerUnit;
        }
    }
}
