package com.example.examplemod.trade;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

/**
 * A posted trade. The icon is display only; the lister's goods live in the preparation session's
 * lister offer. Kicked buyers are banned from the listing until the stored time.
 */
public class TradeListing {

    private final UUID listingId;
    private final UUID listerId;
    private final String listerName;
    private final String name;
    private final String description;
    private final ItemStack iconStack;
    long expiresAt;
    private final UUID preparationSessionId;
    // Banned player -> wall-clock ms until which the ban holds.
    final Map<UUID, Long> bannedUntil = new HashMap<>();

    public TradeListing(UUID listingId, UUID listerId, String listerName, String name, String description,
                        ItemStack iconStack, long expiresAt, UUID preparationSessionId) {
        this.listingId = listingId;
        this.listerId = listerId;
        this.listerName = listerName;
        this.name = name;
        this.description = description;
        this.iconStack = iconStack;
        this.expiresAt = expiresAt;
        this.preparationSessionId = preparationSessionId;
    }

    public UUID getListingId() {
        return listingId;
    }

    public UUID getListerId() {
        return listerId;
    }

    public String getListerName() {
        return listerName;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public ItemStack getIconStack() {
        return iconStack;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public UUID getPreparationSessionId() {
        return preparationSessionId;
    }

    /** Milliseconds of ban left for this player, 0 when not banned. */
    public long getBanRemainingMs(UUID playerId, long now) {
        Long until = bannedUntil.get(playerId);
        return until == null ? 0 : Math.max(0, until - now);
    }

    public boolean isBanned(UUID playerId, long now) {
        return getBanRemainingMs(playerId, now) > 0;
    }
}
