/*
 * Holds what one marketplace listing shows: the stack, title, price, quantity, optional seller,
 * entry id and an identity key, all in final fields. The shorter constructors chain down to the
 * full one and fill in defaults, and a missing identity key is computed from the stack with
 * ItemStackIdentity.getIdentityKey. ItemFocusWidget reads this class through its getters, using
 * isEmpty for its empty state and the stack and quantity for display.
 */
package com.example.examplemod.marketplace.gui.widget;

import com.example.examplemod.util.ItemStackIdentity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * View model for a marketplace entry (item stack, price, quantity, seller info).
 */
public class MarketEntryView {
    private final ItemStack displayStack;
    private final Component title;
    private final long price;
    private final int availableQty;
    private final UUID sellerId;
    private final String entryId;
    
    // Identity key of the entry; computed from the display stack when none is given
    private final String identityKey;
    
    public MarketEntryView(ItemStack displayStack, Component title, long price, 
                          int availableQty, UUID sellerId, String entryId, String identityKey) {
        this.displayStack = displayStack;
        this.title = title;
        this.price = price;
        this.availableQty = availableQty;
        this.sellerId = sellerId;
        this.entryId = entryId;
        // An explicit null key falls back to the key computed from the stack, so getIdentityKey
        // never returns null from this path unless getIdentityKey itself does.
        this.identityKey = identityKey != null ? identityKey : ItemStackIdentity.getIdentityKey(displayStack);
    }
    
    // Identity key computed from the display stack
    public MarketEntryView(ItemStack displayStack, Component title, long price, 
                          int availableQty, UUID sellerId, String entryId) {
        // Computes the key here instead of passing null, which gives the same result as the
        // fallback in the full constructor.
        this(displayStack, title, price, availableQty, sellerId, entryId, 
             ItemStackIdentity.getIdentityKey(displayStack));
    }
    
    // Convenience constructors
    public MarketEntryView(ItemStack displayStack, long price, int availableQty) {
        // The title is taken from the stack's m_41786_(), the seller is null and the entry id is
        // the empty string.
        this(displayStack, displayStack.m_41786_(), price, availableQty, null, "");
    }
    
    public MarketEntryView(ItemStack displayStack) {
        // Price 0 makes hasPrice false, and quantity 0 is shown as "0 available".
        this(displayStack, 0, 0);
    }
    
    // Getters
    public ItemStack getDisplayStack() {
        return displayStack;
    }
    
    public Component getTitle() {
        return title;
    }
    
    public long getPrice() {
        return price;
    }
    
    public int getAvailableQty() {
        return availableQty;
    }
    
    public Optional<UUID> getSellerId() {
        // A null seller id becomes an empty Optional instead of a null return.
        return Optional.ofNullable(sellerId);
    }
    
    public String getEntryId() {
        return entryId;
    }
    
    /**
     * Get the identity key of this entry.
     */
    public String getIdentityKey() {
        return identityKey;
    }
    
    public boolean hasPrice() {
        // Zero or negative prices both count as having no price.
        return price > 0;
    }
    
    public boolean isEmpty() {
        // ItemFocusWidget uses this, together with a null check, to choose its "Select an item"
        // state.
        return displayStack.m_41619_();
    }
}
