/*
 * Keeps a persistent set of block positions, each stored as the long from m_121878_, attached to
 * one level's saved data. get returns the level's instance from its data storage, which builds it
 * with load from saved tags or with the no-argument constructor. markPlaced and unmark change the
 * set and call m_77762_, while m_7176_ writes the set out and load rebuilds it, so those two must
 * agree on tag shape.
 */
package com.example.examplemod;

import com.mojang.logging.LogUtils;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.storage.DimensionDataStorage;

import org.slf4j.Logger;

/**
 * Tracks blocks placed by players, persisted with the level's saved data.
 */
public class PlacedBlockTracker extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String DATA_NAME = "swells_marketplace_placed_blocks";

    /**
     * Holds the long keys rather than BlockPos objects, so every lookup, mark and removal must
     * convert with m_121878_; the set makes repeated marks of one position harmless.
     */
    private final Set<Long> placedBlocks = new HashSet<>();

    // Maximum blocks to track (prevent unlimited memory growth)
    private static final int MAX_TRACKED_BLOCKS = 100000;

    public static PlacedBlockTracker get(ServerLevel level) {
        DimensionDataStorage storage = level.m_8895_();
        return storage.m_164861_(
            PlacedBlockTracker::load,
            PlacedBlockTracker::new,
            DATA_NAME
        );
    }

    /**
     * Mark a position as player-placed.
     */
    public void markPlaced(BlockPos pos) {
        // Once 100000 positions are held, each further call logs a warning and is dropped, while
        // existing entries stay; unmark frees room again.
        if (placedBlocks.size() >= MAX_TRACKED_BLOCKS) {
            // Limit reached, new positions are not tracked
            LOGGER.warn("PlacedBlockTracker: Hit max tracked blocks limit");
            return;
        }

        placedBlocks.add(pos.m_121878_());
        m_77762_();
    }

    /**
     * Check if a position has a player-placed block.
     */
    public boolean isPlayerPlaced(BlockPos pos) {
        return placedBlocks.contains(pos.m_121878_());
    }

    /**
     * Remove tracking for a position.
     */
    public void unmark(BlockPos pos) {
        // m_77762_ is called only when the position was actually present, so unmarking an
        // untracked position changes nothing.
        if (placedBlocks.remove(pos.m_121878_())) {
            m_77762_();
        }
    }

    /**
     * Get the number of tracked blocks.
     */
    public int getTrackedCount() {
        return placedBlocks.size();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each long goes into its own compound under "pos", the exact shape load reads back from
        // the "placedBlocks" list.
        for (Long posLong : placedBlocks) {
            CompoundTag posTag = new CompoundTag();
            posTag.m_128356_("pos", posLong);
            list.add(posTag);
        }
        tag.m_128365_("placedBlocks", list);
        return tag;
    }

    public static PlacedBlockTracker load(CompoundTag tag) {
        PlacedBlockTracker tracker = new PlacedBlockTracker();
        ListTag list = tag.m_128437_("placedBlocks", 10); // 10 = CompoundTag

        for (int i = 0; i < list.size(); i++) {
            CompoundTag posTag = list.m_128728_(i);
            tracker.placedBlocks.add(posTag.m_128454_("pos"));
        }

        LOGGER.info("PlacedBlockTracker: Loaded {} tracked blocks", tracker.placedBlocks.size());
        return tracker;
    }
}
