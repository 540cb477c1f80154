package com.example.examplemod;

import com.mojang.logging.LogUtils;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraftforge.event.entity.living.MobSpawnEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import org.slf4j.Logger;

/**
 * Tracks mob spawn methods by tagging mobs spawned from:
 * - Mob Spawners
 * - Spawn Eggs and dispensers
 * - Commands and mob summons
 */
public class MobSpawnTracker {
    private static final Logger LOGGER = LogUtils.getLogger();

    // NBT keys for tagged mobs
    public static final String SPAWNER_MOB_TAG = "swells_spawner_mob";
    public static final String SPAWNEGG_MOB_TAG = "swells_spawnegg_mob";

    /**
     * Tag mobs spawned by spawners, spawn eggs, dispensers, commands or mob summons.
     */
    @SubscribeEvent
    public void onMobSpawn(MobSpawnEvent.FinalizeSpawn event) {
        LivingEntity entity = event.getEntity();
        MobSpawnType spawnType = event.getSpawnType();

        // Each branch tests a different spawn type, so one event sets at most one key. Spawn types
        // not listed here get no tag.
        if (spawnType == MobSpawnType.SPAWNER) {
            entity.getPersistentData().m_128379_(SPAWNER_MOB_TAG, true);
            LOGGER.debug("Tagged spawner mob: {}", entity.m_6095_().m_20675_());
        }

        if (spawnType == MobSpawnType.SPAWN_EGG) {
            entity.getPersistentData().m_128379_(SPAWNEGG_MOB_TAG, true);
            LOGGER.debug("Tagged spawn-egg mob: {}", entity.m_6095_().m_20675_());
        }

        // Dispenser, command and mob-summoned spawns reuse SPAWNEGG_MOB_TAG, so isArtificialMob is
        // true for all of them and cannot tell them apart.
        if (spawnType == MobSpawnType.DISPENSER) {
            entity.getPersistentData().m_128379_(SPAWNEGG_MOB_TAG, true);
            LOGGER.debug("Tagged dispenser-spawned mob: {}", entity.m_6095_().m_20675_());
        }

        if (spawnType == MobSpawnType.COMMAND || spawnType == MobSpawnType.MOB_SUMMONED) {
            entity.getPersistentData().m_128379_(SPAWNEGG_MOB_TAG, true);
            LOGGER.debug("Tagged command/summoned mob: {}", entity.m_6095_().m_20675_());
        }
    }

    /**
     * Check if a mob was spawned from a spawner.
     */
    public static boolean isSpawnerMob(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(SPAWNER_MOB_TAG);
    }

    /**
     * Check if a mob was spawned by a spawn egg, dispenser, command or mob summon.
     */
    public static boolean isArtificialMob(LivingEntity entity) {
        return entity.getPersistentData().m_128471_(SPAWNEGG_MOB_TAG);
    }
}
