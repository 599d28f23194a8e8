/*
 * A static three-level map runs from level key to team to chunk position to a set of block
 * positions. Keying by chunk lets addFromChunk rebuild one chunk's entries on load and
 * removeFromChunk drop them on unload, each with one map operation per team. add and remove track
 * single blocks. getAll flattens one team's sets into a fresh list. Nothing here checks that a
 * recorded block still exists.
 */
package com.pelmerio.tf2_mobs.common.ai;

import com.pelmerio.tf2_mobs.common.block.TeamCheckpointBlock;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;

/**
 * Positions of the checkpoint blocks in loaded chunks, per level and team, grouped by chunk so a
 * chunk's entries can be dropped when it unloads. Fed by TeamCheckpointRegistryEvents and kept
 * current by TeamCheckpointBlock when one is placed or removed. Server thread only.
 */
public final class TeamCheckpointRegistry {
    /**
     * Team maps are EnumMaps. A chunk entry is removed when its set empties, but level and team
     * maps stay once they are created.
     */
    private static final Map<ResourceKey<Level>, Map<Tf2Team, Map<ChunkPos, Set<BlockPos>>>> LEVELS = new HashMap<>();

    private TeamCheckpointRegistry() {
    }

    /**
     * Every registered position of the team in the level, in no particular order; callers recheck
     * the block at each position.
     */
    public static List<BlockPos> getAll(ServerLevel level, Tf2Team team) {
        // A fresh list is built on each call, so a caller can change it without touching the
        // registry.
        List<BlockPos> result = new ArrayList<>();
        Map<Tf2Team, Map<ChunkPos, Set<BlockPos>>> teams = LEVELS.get(level.dimension());
        // An unknown level or team gives an empty list, never null.
        if (teams == null) return result;
        Map<ChunkPos, Set<BlockPos>> chunks = teams.get(team);
        if (chunks == null) return result;
        for (Set<BlockPos> positions : chunks.values()) {
            result.addAll(positions);
        }
        return result;
    }

    public static void add(ServerLevel level, BlockPos pos, Tf2Team team) {
        // Missing level, team and chunk maps are created on demand. immutable() matters because a
        // caller may pass a mutable position that changes later, which would break the hash set's
        // lookup.
        LEVELS.computeIfAbsent(level.dimension(), key -> new EnumMap<>(Tf2Team.class))
                .computeIfAbsent(team, key -> new HashMap<>())
                .computeIfAbsent(new ChunkPos(pos), key -> new HashSet<>())
                .add(pos.immutable());
    }

    public static void remove(ServerLevel level, BlockPos pos, Tf2Team team) {
        Map<Tf2Team, Map<ChunkPos, Set<BlockPos>>> teams = LEVELS.get(level.dimension());
        if (teams == null) return;
        Map<ChunkPos, Set<BlockPos>> chunks = teams.get(team);
        if (chunks == null) return;
        ChunkPos chunkPos = new ChunkPos(pos);
        Set<BlockPos> positions = chunks.get(chunkPos);
        if (positions == null) return;
        // Removing a position that was never added changes nothing.
        positions.remove(pos);
        // Empty chunk sets are dropped so the map does not collect entries for chunks that no
        // longer hold checkpoints.
        if (positions.isEmpty()) {
            chunks.remove(chunkPos);
        }
    }

    /**
     * Scans a freshly loaded chunk and registers every checkpoint block in it, replacing whatever
     * was recorded for that chunk before.
     */
    public static void addFromChunk(ServerLevel level, LevelChunk chunk) {
        ChunkPos chunkPos = chunk.getPos();
        // Clearing the chunk first means loading the same chunk twice leaves no stale positions
        // from blocks broken in the meantime.
        removeFromChunk(level, chunkPos);

        LevelChunkSection[] sections = chunk.getSections();
        // Index 0 of the sections array is the lowest section, so section y = minSection + index.
        // With a minSection of -4, index 5 is section 1, which has a baseY of 16.
        int minSection = level.getMinSection();
        // sectionToBlockCoord multiplies by 16, so chunk x 3 starts at block x 48.
        int baseX = SectionPos.sectionToBlockCoord(chunkPos.x);
        int baseZ = SectionPos.sectionToBlockCoord(chunkPos.z);
        for (int sectionIndex = 0; sectionIndex < sections.length; sectionIndex++) {
            LevelChunkSection section = sections[sectionIndex];
            // A section of only air cannot hold a checkpoint, so its 4096 block lookups are
            // skipped.
            if (section == null || section.hasOnlyAir()) continue;

            int baseY = SectionPos.sectionToBlockCoord(minSection + sectionIndex);
            // x, y and z are local 0–15 coordinates inside the section; the base values turn them
            // into world positions.
            for (int x = 0; x < 16; x++) {
                for (int y = 0; y < 16; y++) {
                    for (int z = 0; z < 16; z++) {
                        BlockState state = section.getBlockState(x, y, z);
                        if (state.getBlock() instanceof TeamCheckpointBlock checkpoint) {
                            // The team comes from the block instance, so each team's checkpoint
                            // blocks land in that team's map.
                            add(level, new BlockPos(baseX + x, baseY + y, baseZ + z), checkpoint.getTeam());
                        }
                    }
                }
            }
        }
    }

    /**
     * The chunk is removed under every team of the level. An unknown level is ignored.
     */
    public static void removeFromChunk(ServerLevel level, ChunkPos chunkPos) {
        Map<Tf2Team, Map<ChunkPos, Set<BlockPos>>> teams = LEVELS.get(level.dimension());
        if (teams == null) return;
        for (Map<ChunkPos, Set<BlockPos>> chunks : teams.values()) {
            chunks.remove(chunkPos);
        }
    }

    public static void clearLevel(ServerLevel level) {
        // Drops every team and chunk recorded for the dimension at once.
        LEVELS.remove(level.dimension());
    }
}
