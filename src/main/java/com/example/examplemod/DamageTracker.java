package com.example.examplemod;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.entity.player.Player;

/**
 * Tracks damage dealt to a mob by each player.
 * Used to distribute credits proportionally to players who damaged the mob.
 */
public class DamageTracker {
    private final Map<UUID, Float> damageMap = new HashMap<>();

    public void recordDamage(Player player, float amount) {
        // Repeated hits from the same player add up under their UUID: 3 then 5 stores 8.
        damageMap.merge(player.m_20148_(), amount, Float::sum);
    }

    public Map<UUID, Float> getDamageMap() {
        return damageMap;
    }

    public float getTotalDamage() {
        // Summed as doubles, then narrowed back to float.
        return (float) damageMap.values().stream().mapToDouble(f -> f).sum();
    }

    public void clear() {
        damageMap.clear();
    }
}
