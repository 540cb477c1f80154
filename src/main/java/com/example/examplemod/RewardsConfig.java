package com.example.examplemod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.logging.LogUtils;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Credit rewards per ore block id and per mob entity id.
 *
 * Read at every server start from config/swells_marketplace-rewards.json, which is created from
 * the default file shipped in the mod's resources when absent. An ore value of 0 or less pays
 * nothing; a mob value of 0 (the default) leaves the payout to MobTierClassifier's tiers.
 */
public class RewardsConfig {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String FILE_NAME = "swells_marketplace-rewards.json";
    private static final String DEFAULT_RESOURCE = "/swells_marketplace-rewards-default.json";

    private static final Map<String, Long> oreRewards = new HashMap<>();
    private static final Map<String, Long> mobRewards = new HashMap<>();

    static {
        // The getters work before (or without) load(): they fall back to the shipped defaults.
        try (InputStream in = RewardsConfig.class.getResourceAsStream(DEFAULT_RESOURCE)) {
            if (in != null) {
                read(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            LOGGER.error("Failed to read default rewards: " + e.getMessage());
        }
    }

    /**
     * Reads the rewards file from the config folder, writing the defaults there first if it does
     * not exist. On a read error the previous values stay.
     */
    public static void load() {
        Path file = FMLPaths.CONFIGDIR.get().resolve(FILE_NAME);
        try {
            if (!Files.exists(file)) {
                Files.createDirectories(file.getParent());
                try (InputStream in = RewardsConfig.class.getResourceAsStream(DEFAULT_RESOURCE)) {
                    if (in == null) {
                        LOGGER.error("Default rewards resource {} is missing", DEFAULT_RESOURCE);
                        return;
                    }
                    Files.copy(in, file);
                }
                LOGGER.info("Created default rewards config at {}", file);
            }
            read(Files.readString(file, StandardCharsets.UTF_8));
            LOGGER.info("Loaded rewards config: {} ore rewards, {} mob rewards", oreRewards.size(), mobRewards.size());
        } catch (Exception e) {
            LOGGER.error("Failed to load rewards config " + file + ": " + e.getMessage());
        }
    }

    private static void read(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        Map<String, Long> ores = new HashMap<>();
        Map<String, Long> mobs = new HashMap<>();
        if (root.has("ores")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("ores").entrySet()) {
                ores.put(entry.getKey(), entry.getValue().getAsLong());
            }
        }
        if (root.has("mobs")) {
            for (Map.Entry<String, JsonElement> entry : root.getAsJsonObject("mobs").entrySet()) {
                mobs.put(entry.getKey(), entry.getValue().getAsLong());
            }
        }
        oreRewards.clear();
        oreRewards.putAll(ores);
        mobRewards.clear();
        mobRewards.putAll(mobs);
    }

    /**
     * @param blockId "namespace:path", e.g. "minecraft:diamond_ore"
     */
    public static long getOreReward(String blockId) {
        return oreRewards.getOrDefault(blockId, 0L);
    }

    /**
     * @param entityId "namespace:path", e.g. "minecraft:zombie"
     */
    public static long getMobReward(String entityId) {
        return mobRewards.getOrDefault(entityId, 0L);
    }
}
