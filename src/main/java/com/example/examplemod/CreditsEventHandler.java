package com.example.examplemod;

import com.mojang.logging.LogUtils;

import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

// ==================== EVENT HANDLER FOR CREDITS ====================

/**
 * Handles all credit-related in-game events:
 * - Mob damage tracking and credit awards
 * - Ore breaking rewards
 * - Anti-exploit: Only rewards for natural mobs and blocks
 *
 * EFFICIENCY: Uses per-entity WeakHashMap instead of global damage tracking
 */
public class CreditsEventHandler {
    private static final Logger LOGGER = LogUtils.getLogger();

    // Blocks that give credits when mined
    // Only exact block IDs listed here will award credits
    private static final Set<String> REWARD_BLOCKS = Set.of(
            // Overworld ores
            "minecraft:coal_ore",
            "minecraft:deepslate_coal_ore",
            "minecraft:iron_ore",
            "minecraft:deepslate_iron_ore",
            "minecraft:copper_ore",
            "minecraft:deepslate_copper_ore",
            "minecraft:gold_ore",
            "minecraft:deepslate_gold_ore",
            "minecraft:redstone_ore",
            "minecraft:deepslate_redstone_ore",
            "minecraft:lapis_ore",
            "minecraft:deepslate_lapis_ore",
            "minecraft:diamond_ore",
            "minecraft:deepslate_diamond_ore",
            "minecraft:emerald_ore",
            "minecraft:deepslate_emerald_ore",
            // Nether ores
            "minecraft:nether_gold_ore",
            "minecraft:nether_quartz_ore",
            "minecraft:ancient_debris"
    );

    
    // Per-entity damage tracking via WeakHashMap (entries vanish once the entity is garbage collected)
    // This prevents memory leaks when entities despawn
    private static final WeakHashMap<LivingEntity, DamageTracker> mobDamageTrackers = new WeakHashMap<>();
    
    // ===============================
    // MOB DAMAGE TRACKING
    // ===============================
    
    @SubscribeEvent
    public void onMobDamage(LivingHurtEvent event) {
        // Track damage from players to mobs
        LivingEntity mob = event.getEntity();
        
        // Only hits whose source is a ServerPlayer are recorded. Environmental and mob-on-mob
        // damage is never tracked, so it never dilutes a player's share at payout.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        
        // onMobKill only looks up entities whose level is a ServerLevel, so tracking anything else
        // would create entries nobody reads.
        if (!(mob.m_9236_() instanceof ServerLevel)) {
            return;
        }
        
        // Skip player-on-player damage (PvP)
        if (mob instanceof ServerPlayer) {
            return;
        }
        
        // Skip already dead entities
        if (mob.m_21224_()) {
            return;
        }
        
        // Amounts accumulate per player, so repeated hits add up: hits of 6 and 4 from one player
        // record 10.
        float damage = event.getAmount();
        // Track this damage per-entity in WeakHashMap for auto-cleanup
        mobDamageTrackers.computeIfAbsent(mob, k -> new DamageTracker()).recordDamage(player, damage);
    }
    
    /**
     * The killing blow must come from a ServerPlayer, but every tracked damager who is still
     * online gets a share, not only the killer.
     */
    @SubscribeEvent
    public void onMobKill(LivingDeathEvent event) {
        // Award credits to ALL players who damaged a mob, proportional to their damage
        // Uses MobTierClassifier to calculate final payout with challenge bonuses
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }

        LivingEntity entity = event.getEntity();
        
        if (!(entity.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }

        // Anti-exploit: Don't reward if mob was spawner-spawned or spawn-egg
        if (isSpawnerMob(entity)) {
            LOGGER.debug("Mob {} was spawner-spawned, no reward", entity.m_6095_().m_20675_());
            return;
        }

        if (isSpawnEggMob(entity)) {
            LOGGER.debug("Mob {} was spawn-egg spawned, no reward", entity.m_6095_().m_20675_());
            return;
        }

        // Get the damage tracker for this mob from the WeakHashMap
        DamageTracker tracker = mobDamageTrackers.get(entity);
        // No tracker or an empty one means no player damage was recorded, so there is nothing to
        // split.
        if (tracker == null || tracker.getDamageMap().isEmpty()) {
            return;
        }

        // The total covers only recorded player damage, so the shares across all damagers always
        // sum to 1.
        float totalDamage = tracker.getTotalDamage();

        // Anti-exploit: Verify total damage is reasonable
        if (totalDamage <= 0) {
            return;
        }

        // Award credits to each player proportional to their damage contribution
        for (var entry : tracker.getDamageMap().entrySet()) {
            UUID playerUUID = entry.getKey();
            // Damagers are resolved by UUID at the time of death. A null result skips that player,
            // and their share is not handed to the others.
            ServerPlayer damager = serverLevel.m_7654_().m_6846_().m_11259_(playerUUID);

            if (damager == null) continue;

            float playerDamage = entry.getValue();
            // Each player's fraction of the recorded total: 12 out of 20 damage gives 0.6.
            float damageRatio = playerDamage / totalDamage;

            // Classify mob with challenge bonuses and award adjusted payout
            MobTierClassifier.ClassificationResult result = MobTierClassifier.classify(
                entity.m_6095_(),
                entity,
                serverLevel,
                damager
            );

            // Classification runs once per damager because it takes the damager as input, so two
            // players can get different payouts for the same kill. The share is then rounded to
            // the nearest whole credit: 100 × 0.6 = 60, while 7 × 0.07 = 0.49 rounds to 0, so a
            // small share can pay nothing.
            long adjustedPayout = Math.round(result.adjustedPayout * damageRatio);

            // Zero payouts are skipped here so no empty sync is sent to that player's client.
            if (adjustedPayout > 0) {
                CreditsManager manager = CreditsManager.get(serverLevel);
                manager.addCreditsAndSync(damager, adjustedPayout);
                LOGGER.info("Player {} earned {} credits for {} damage (share {}) on {} (base:{}, challenge:{}, tier:{})",
                        damager.m_7755_().getString(), adjustedPayout, entry.getValue(), damageRatio,
                        entity.m_6095_().m_20675_(),
                        result.basePayout, result.challengeRatio, result.tier);
            }
        }

        // Remove entity from WeakHashMap
        mobDamageTrackers.remove(entity);
    }
    
    private boolean isSpawnerMob(LivingEntity entity) {
        // Use MobSpawnTracker to check if this entity was spawner-spawned
        return MobSpawnTracker.isSpawnerMob(entity);
    }
    
    private boolean isSpawnEggMob(LivingEntity entity) {
        // Use MobSpawnTracker to check if this entity was artificially spawned
        // This catches spawn eggs, dispensers, and other artificial spawning methods
        return MobSpawnTracker.isArtificialMob(entity);
    }
    
    // ===============================
    // BLOCK BREAKING REWARDS
    // ===============================
    
    /**
     * Listen for block breaks and award credits for valuable blocks.
     * 
     * PLACED BLOCK ANTI-EXPLOIT: Uses PlacedBlockTracker to detect player-placed blocks.
     */
    @SubscribeEvent
    public void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getPlayer() instanceof ServerPlayer player)) {
            return;
        }
        
        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }
        
        Block block = event.getState().m_60734_();
        // This string must have the same "namespace:path" form as the REWARD_BLOCKS entries, or
        // the lookup below never matches. onBlockPlace builds it the same way, so placing and
        // breaking agree on the key.
        String blockId = block.m_204297_().m_205785_().m_135782_().toString();
        
        // Check if this block is in our reward list
        if (!REWARD_BLOCKS.contains(blockId)) {
            return;
        }
        
        BlockPos pos = event.getPos();
        
        // PLACED BLOCK ANTI-EXPLOIT: Skip if player placed this block
        PlacedBlockTracker tracker = PlacedBlockTracker.get(serverLevel);
        // A player-placed reward block pays nothing. This check comes before the config lookup, so
        // a marked block is unmarked even when its reward is zero.
        if (tracker.isPlayerPlaced(pos)) {
            // Remove from tracking since the block is being broken
            tracker.unmark(pos);
            LOGGER.debug("Block {} at {} was player-placed, no reward", blockId, pos);
            return;
        }
        
        long baseReward = RewardsConfig.getOreReward(blockId);
        
        // A listed block can still pay nothing: zero or a negative configured value disables it.
        if (baseReward <= 0) {
            return; // No reward configured
        }
        
        // Award credits
        CreditsManager manager = CreditsManager.get(serverLevel);
        // Unlike mob kills, nothing is shared or scaled here: the full configured reward goes to
        // the breaking player.
        manager.addCreditsAndSync(player, baseReward);
        LOGGER.debug("Player {} earned {} credits for mining {} at {}",
                player.m_7755_().getString(), baseReward, blockId, pos);
    }
    
    /**
     * Track player-placed blocks using Forge event.
     * When a player places a block, mark it so it won't give rewards when broken.
     *
     * Only counts player-placed blocks, not automation-placed ones.
     */
    @SubscribeEvent
    public void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
        // Only placements by a ServerPlayer are marked. Blocks placed by any other entity are not
        // tracked and pay out when broken.
        if (!(event.getEntity() instanceof ServerPlayer)) {
            return;
        }

        if (!(event.getLevel() instanceof ServerLevel serverLevel)) {
            return;
        }

        Block block = event.getPlacedBlock().m_60734_();
        String blockId = block.m_204297_().m_205785_().m_135782_().toString();

        // Only track blocks that could give credits if broken
        if (!REWARD_BLOCKS.contains(blockId)) {
            return;
        }

        // Only reward blocks are marked, so the tracker holds just the positions onBlockBreak
        // would otherwise pay for.
        BlockPos pos = event.getPos();

        PlacedBlockTracker tracker = PlacedBlockTracker.get(serverLevel);
        tracker.markPlaced(pos);
        LOGGER.debug("Tracking player-placed block {} at {}", blockId, pos);
    }
}
