package com.example.examplemod;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

import org.slf4j.Logger;

/**
 * Mob Tier Classifier - Calculates mob tiers based on challenge factor relative to player power.
 *
 * Payout formula:
 * - Player power is calculated based on health, damage, armor, armor toughness
 * - Mob power is estimated from health, damage capability
 * - Challenge ratio = mobPower / playerPower (with diminishing returns)
 * - Final payout = basePayout * clamp(challengeRatio, 0.1, 1.5)
 */
public class MobTierClassifier {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Base payouts for each tier
    private static final Map<Integer, Long> TIER_VALUES = new HashMap<>();

    // Base player power values
    private static final float BASE_PLAYER_HEALTH = 20.0f;
    private static final float BASE_PLAYER_DAMAGE = 4.0f;
    private static final float BASE_PLAYER_ARMOR = 0.0f;

    // Minimum payout multiplier even for trivial mobs (10% of normal)
    private static final float MIN_PAYOUT_MULTIPLIER = 0.1f;
    // Maximum payout multiplier for very powerful mobs (cap at 150%)
    private static final float MAX_PAYOUT_MULTIPLIER = 1.5f;
    // Challenge ratio weight - how much mob power affects payout
    private static final float CHALLENGE_WEIGHT = 0.6f;

    static {
        // Only tiers 1 to 8 exist. Any other tier, including the 0 used by overrides and no-reward
        // results, maps to a payout of 0 through getOrDefault.
        TIER_VALUES.put(1, 2L);
        TIER_VALUES.put(2, 5L);
        TIER_VALUES.put(3, 10L);
        TIER_VALUES.put(4, 20L);
        TIER_VALUES.put(5, 45L);
        TIER_VALUES.put(6, 100L);
        TIER_VALUES.put(7, 500L);   // Wither
        TIER_VALUES.put(8, 2000L);  // Ender Dragon
    }

    /**
     * Result of classifying a mob.
     */
    public static class ClassificationResult {
        /**
         * Tier 0 marks both config overrides and no-reward results; isOverride tells them apart.
         */
        public final int tier;
        public final long basePayout;           // Standard tier payout
        public final long adjustedPayout;       // After power scaling
        public final float challengeRatio;      // Effective mob/player challenge ratio
        public final boolean isHostile;
        public final float mobHealth;
        public final float playerPower;         // Calculated player power level
        public final boolean isOverride;
        public final String reason;

        public ClassificationResult(int tier, long basePayout, long adjustedPayout,
                                     float challengeRatio, boolean isHostile, float mobHealth,
                                     float playerPower, boolean isOverride, String reason) {
            this.tier = tier;
            this.basePayout = basePayout;
            this.adjustedPayout = adjustedPayout;
            this.challengeRatio = challengeRatio;
            this.isHostile = isHostile;
            this.mobHealth = mobHealth;
            this.playerPower = playerPower;
            this.isOverride = isOverride;
            this.reason = reason;
        }
    }

    /**
     * Classify a mob based on its properties relative to the player's power.
     */
    public static ClassificationResult classify(EntityType<?> entityType, LivingEntity entity, ServerLevel level, ServerPlayer player) {
        String entityId = entityType.m_204041_().m_205785_().m_135782_().toString();

        // Calculate player power
        float playerPower = calculatePlayerPower(player);

        // Check for explicit config override first
        long override = RewardsConfig.getMobReward(entityId);
        // Only a positive configured value counts as an override. This check runs before the null
        // and Player checks, so a configured id still gets a scaled payout when entity is null
        // (mob power 1.0, health 0, not hostile).
        if (override > 0) {
            // Still apply power scaling to config overrides
            float mobPower = estimateMobPower(entity);
            float challengeRatio = calculateChallengeRatio(playerPower, mobPower);
            long adjusted = applyPowerScaling(override, challengeRatio);
            return new ClassificationResult(0, override, adjusted, challengeRatio,
                isHostile(entity), getMaxHealth(entity), playerPower, true,
                String.format("Config override, challenge: %.2f", challengeRatio));
        }

        // Not a LivingEntity - no reward
        if (entity == null) {
            return new ClassificationResult(0, 0, 0, 0, false, 0, playerPower, false, "Not a LivingEntity");
        }

        // Players don't generate rewards
        if (entity instanceof Player) {
            return new ClassificationResult(0, 0, 0, 0, false, 0, playerPower, false, "Player entity");
        }

        float mobHealth = getMaxHealth(entity);
        boolean hostile = isHostile(entity);
        float mobPower = estimateMobPower(entity);

        // Specific high-tier mobs (full payout, no scaling)
        if (entity instanceof WitherBoss) {
            // Wither and Ender Dragon are matched by class before the generic path and skip
            // scaling, so their adjusted payout always equals the tier value.
            long base = TIER_VALUES.get(7);
            return new ClassificationResult(7, base, base, 1.0f, true, mobHealth, playerPower, false, "Wither Boss - full payout");
        }
        if (entity instanceof EnderDragon) {
            long base = TIER_VALUES.get(8);
            return new ClassificationResult(8, base, base, 1.0f, true, mobHealth, playerPower, false, "Ender Dragon - full payout");
        }

        // Generic tier classification
        int tier = calculateTierByHealth(mobHealth, hostile, mobPower);
        // Tiers 7 and 8 can also come from calculateTierByHealth for other mobs with very high
        // effective health, and those payouts are scaled.
        long basePayout = TIER_VALUES.getOrDefault(tier, 0L);

        // Calculate challenge-based scaling
        float challengeRatio = calculateChallengeRatio(playerPower, mobPower);
        long adjustedPayout = applyPowerScaling(basePayout, challengeRatio);

        String reason = String.format("Mob HP:%.0f Pow:%.1f | Player Pow:%.1f | Challenge:%.2f | Tier:%d",
            mobHealth, mobPower, playerPower, challengeRatio, tier);

        LOGGER.debug("MobTierClassifier: {} -> base:{} adjusted:{} ({})",
            entityId, basePayout, adjustedPayout, reason);

        return new ClassificationResult(tier, basePayout, adjustedPayout, challengeRatio, hostile, mobHealth, playerPower, false, reason);
    }

    /**
     * Classify without player context (no power scaling).
     */
    public static ClassificationResult classify(EntityType<?> entityType, LivingEntity entity, ServerLevel level) {
        String entityId = entityType.m_204041_().m_205785_().m_135782_().toString();

        // Config override (no scaling)
        long override = RewardsConfig.getMobReward(entityId);
        if (override > 0) {
            // Without a player, overrides and tier payouts are returned unscaled, and playerPower
            // is reported as 1.0.
            return new ClassificationResult(0, override, override, 1.0f,
                isHostile(entity), getMaxHealth(entity), 1.0f, true, "Config override (no player)");
        }

        if (entity == null) {
            return new ClassificationResult(0, 0, 0, 0, false, 0, 1.0f, false, "Not a LivingEntity");
        }

        if (entity instanceof Player) {
            return new ClassificationResult(0, 0, 0, 0, false, 0, 1.0f, false, "Player entity");
        }

        float mobHealth = getMaxHealth(entity);
        boolean hostile = isHostile(entity);
        float mobPower = estimateMobPower(entity);

        if (entity instanceof WitherBoss) {
            long base = TIER_VALUES.get(7);
            return new ClassificationResult(7, base, base, 1.0f, true, mobHealth, 1.0f, false, "Wither Boss");
        }
        if (entity instanceof EnderDragon) {
            long base = TIER_VALUES.get(8);
            return new ClassificationResult(8, base, base, 1.0f, true, mobHealth, 1.0f, false, "Ender Dragon");
        }

        int tier = calculateTierByHealth(mobHealth, hostile, mobPower);
        long basePayout = TIER_VALUES.getOrDefault(tier, 0L);

        // No player context, don't apply scaling
        return new ClassificationResult(tier, basePayout, basePayout, 1.0f, hostile, mobHealth, 1.0f, false,
            String.format("Tier %d (no player scaling)", tier));
    }

    /**
     * Calculate player's power level based on health, armor, and damage.
     */
    private static float calculatePlayerPower(ServerPlayer player) {
        // A missing player gives power 1.0, the same result as a player at exactly 20 health and 4
        // damage with no armor or toughness.
        if (player == null) {
            return 1.0f;
        }

        float maxHealth = player.m_21233_();
        float armor = player.m_21230_();
        float armorToughness = (float) player.m_21133_(Attributes.f_22285_);
        // An attack damage of 0 makes the damage factor, and so the whole power, 0;
        // calculateChallengeRatio then treats it as 1.0.
        float attackDamage = (float) player.m_21133_(Attributes.f_22281_);

        // Calculate power components (each relative to base)
        float healthFactor = maxHealth / BASE_PLAYER_HEALTH;
        // The weights 0.3, 0.4, 0.2 and 0.1 sum to 1. Example: 40 HP, 8 damage, 20 armor and 0
        // toughness give 2^0.3 * 2^0.4 * 2^0.2 = 2^0.9, about 1.87.
        float damageFactor = attackDamage / BASE_PLAYER_DAMAGE;
        float armorFactor = 1.0f + (armor / 20.0f); // Each 4 armor = +20%
        float toughnessFactor = 1.0f + (armorToughness / 8.0f); // Each 4 toughness = +50%

        // Weighted combination (damage and health are most important)
        float power = (float) Math.pow(
            Math.pow(healthFactor, 0.3) *
            Math.pow(damageFactor, 0.4) *
            Math.pow(armorFactor, 0.2) *
            Math.pow(toughnessFactor, 0.1),
            1.0
        );

        LOGGER.debug("Player power: HP:{} DMG:{} ARM:{} TOUGH:{} = {}",
            maxHealth, attackDamage, armor, armorToughness, power);

        return power;
    }

    /**
     * Estimate mob's combat power based on health and attack damage.
     */
    private static float estimateMobPower(LivingEntity entity) {
        if (entity == null) {
            return 1.0f;
        }

        float health = entity.m_21233_();
        // Used when the mob has no attack damage attribute or the lookup throws, giving a damage
        // factor of 1.
        float damage = 3.0f; // Default attack damage
        float armor = entity.m_21230_();

        // Try to get actual attack damage attribute
        try {
            var attackAttr = entity.m_21051_(Attributes.f_22281_);
            if (attackAttr != null) {
                damage = (float) entity.m_21133_(Attributes.f_22281_);
            }
        } catch (Exception e) {
            // Use default
        }

        // Calculate power components (normalized to 20 health and 3 damage)
        float healthFactor = health / 20.0f;
        float damageFactor = damage / 3.0f;
        float armorFactor = 1.0f + (armor / 10.0f);

        // Hostile mobs are more dangerous
        float hostilityBonus = isHostile(entity) ? 1.2f : 1.0f;

        // Example: 20 HP, 3 damage, 2 armor, hostile gives 1 * 1 * 1.2 * 1.2 = 1.44, square root
        // 1.2. The 0.1 floor keeps power positive for zero-health or zero-damage mobs.
        float power = (float) Math.pow(
            healthFactor * damageFactor * armorFactor * hostilityBonus,
            0.5 // Square root to normalize range
        );

        return Math.max(0.1f, power);
    }

    /**
     * Calculate challenge ratio (mobPower / playerPower) with diminishing returns.
     */
    private static float calculateChallengeRatio(float playerPower, float mobPower) {
        // Non-positive inputs are replaced so the division never divides by zero and the ratio
        // stays positive.
        if (playerPower <= 0) {
            playerPower = 1.0f;
        }
        if (mobPower <= 0) {
            mobPower = 0.1f;
        }

        float ratio = mobPower / playerPower;

        // Apply diminishing returns with CHALLENGE_WEIGHT
        // At ratio=1.0, effective=1.0
        // At ratio=2.0, effective=1.6 (with 0.6 weight)
        // At ratio=0.5, effective=0.7
        float effectiveRatio = 1.0f + (ratio - 1.0f) * CHALLENGE_WEIGHT;

        // Example: mob power 0.5 against player power 2.0 gives ratio 0.25, so 1 + (0.25 - 1) *
        // 0.6 = 0.55.
        return Math.max(0.1f, effectiveRatio);
    }

    /**
     * Apply power-based scaling to base payout.
     */
    private static long applyPowerScaling(long basePayout, float challengeRatio) {
        // Clamp the multiplier
        float multiplier = Math.max(MIN_PAYOUT_MULTIPLIER, Math.min(MAX_PAYOUT_MULTIPLIER, challengeRatio));

        // Example: base 20 with challenge 1.6 is clamped to 1.5, giving 30. Base 2 with challenge
        // 0.4 gives 0.8, which rounds to 1.
        long adjusted = Math.round(basePayout * multiplier);

        // Minimum payout of 1 for any nonzero base payout
        if (basePayout > 0 && adjusted < 1) {
            // Example: base 2 at the 0.1 minimum gives 0.2, which rounds to 0 and is raised to 1.
            // A base of 0 stays 0.
            adjusted = 1;
        }

        return adjusted;
    }

    /**
     * Calculate tier based on health and mob power.
     */
    private static int calculateTierByHealth(float maxHealth, boolean isHostile, float mobPower) {
        // Mob power below 0.5 counts as 0.5 here. Example: hostile, 20 HP, power 1.2 gives 20 *
        // 1.5 * 1.2 = 36, tier 3. Bounds are exclusive, so exactly 15 is already tier 2.
        float effectiveHealth = maxHealth * (isHostile ? 1.5f : 1.0f) * Math.max(0.5f, mobPower);

        if (effectiveHealth < 15) return 1;
        if (effectiveHealth < 30) return 2;
        if (effectiveHealth < 50) return 3;
        if (effectiveHealth < 80) return 4;
        if (effectiveHealth < 150) return 5;
        if (effectiveHealth < 300) return 6;
        if (effectiveHealth < 600) return 7;
        return 8;
    }

    /**
     * Check if an entity is hostile.
     */
    private static boolean isHostile(LivingEntity entity) {
        return entity instanceof Monster;
    }

    /**
     * Get an entity's maximum health.
     */
    private static float getMaxHealth(LivingEntity entity) {
        return entity != null ? entity.m_21233_() : 0;
    }

    /**
     * Get the base payout amount for a specific tier.
     */
    public static long getTierPayout(int tier) {
        return TIER_VALUES.getOrDefault(tier, 0L);
    }

    /**
     * Get a human-readable description of player power level.
     */
    public static String getPowerDescription(float power) {
        // Bounds are exclusive upper limits. The base player power of 1.0 falls in "Average".
        if (power < 0.5f) return "Weak";
        if (power < 1.0f) return "Undergeared";
        if (power < 1.5f) return "Average";
        if (power < 2.5f) return "Strong";
        if (power < 4.0f) return "Powerful";
        return "Overpowered";
    }
}
