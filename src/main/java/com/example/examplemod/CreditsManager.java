package com.example.examplemod;

import com.example.examplemod.network.NetworkHandler;
import com.example.examplemod.network.SyncCreditsS2C;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;

// ==================== credits MANAGER ====================

/**
 * Manages player credits wallets server-side.
 * Stores data persistently in ServerLevel using SavedData.
 */
public class CreditsManager extends SavedData {
    /**
     * The wallets are saved under this name. Changing it makes existing balances unreachable and
     * every player starts at 0.
     */
    private static final String DATA_NAME = "swells_marketplace_credits";

    // Map of Player UUID to their credits balance
    private final Map<UUID, Long> wallets = new HashMap<>();

    /**
     * Get or create the credits manager for the given level
     */
    public static CreditsManager get(ServerLevel level) {
        // Loads the stored data under DATA_NAME on first request, or creates an empty manager when
        // none exists. The wallets live in the overworld's storage, whichever level is passed.
        return level.m_7654_().m_129783_().m_8895_().m_164861_(
                CreditsManager::load,
                CreditsManager::new,
                DATA_NAME
        );
    }

    /**
     * Get the credits balance for a player
     */
    public long getCredits(UUID playerId) {
        // Unknown players read as 0, so a wallet never has to be created before it is credited or
        // checked.
        return wallets.getOrDefault(playerId, 0L);
    }

    /**
     * Add credits to a player's wallet and mark dirty
     */
    public void addCredits(UUID playerId, long amount) {
        // Zero and negative amounts are ignored without marking dirty, so this method can never
        // lower a balance.
        if (amount <= 0) return;

        long current = getCredits(playerId);
        wallets.put(playerId, current + amount);
        // Marking dirty is what gets the change written on the next save. A map update without it
        // may be lost on shutdown.
        this.m_77762_();
    }

    /**
     * Add credits to a player's wallet AND sync to client
     */
    public void addCreditsAndSync(ServerPlayer player, long amount) {
        addCredits(player.m_20148_(), amount);
        syncToClient(player);
    }

    /**
     * Attempt to deduct credits. Returns true if successful, false if insufficient funds.
     */
    public boolean deductCredits(UUID playerId, long amount) {
        long current = getCredits(playerId);
        // A balance never drops below zero through this method: 50 minus 80 is refused and the
        // wallet stays at 50.
        if (current < amount) {
            return false;
        }
        wallets.put(playerId, current - amount);
        this.m_77762_();
        return true;
    }

    /**
     * Attempt to deduct credits AND sync to client. Returns true if successful.
     */
    public boolean deductCreditsAndSync(ServerPlayer player, long amount) {
        boolean success = deductCredits(player.m_20148_(), amount);
        if (success) {
            syncToClient(player);
        }
        return success;
    }

    /**
     * Sync a player's credits to their client
     */
    public void syncToClient(ServerPlayer player) {
        // The full current balance is sent, not the change, so every sync carries the stored
        // total.
        long credits = getCredits(player.m_20148_());
        NetworkHandler.sendToPlayer(player, new SyncCreditsS2C(credits));
    }

    /**
     * Clear all credits
     */
    public void clearAllCredits() {
        wallets.clear();
        this.m_77762_();
    }

    /**
     * Each wallet becomes one compound with "player" and "credits" entries. load reads the same
     * keys, so both must change together.
     */
    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();

        for (Map.Entry<UUID, Long> entry : wallets.entrySet()) {
            CompoundTag walletTag = new CompoundTag();
            walletTag.m_128362_("player", entry.getKey());
            walletTag.m_128356_("credits", entry.getValue());
            list.add(walletTag);
        }

        tag.m_128365_("wallets", list);
        return tag;
    }

    public static CreditsManager load(CompoundTag tag) {
        CreditsManager manager = new CreditsManager();

        ListTag list = tag.m_128437_("wallets", 10); // 10 = CompoundTag type
        for (int i = 0; i < list.size(); i++) {
            CompoundTag walletTag = list.m_128728_(i);
            UUID playerId = walletTag.m_128342_("player");
            long credits = walletTag.m_128454_("credits");
            manager.wallets.put(playerId, credits);
        }

        return manager;
    }
}
