// Stand-in for the host API net.minecraft.world.level.chunk.LevelChunk, written from the mod's calls.
package net.minecraft.world.level.chunk;

import java.util.Map;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;

    public LevelChunk(Level level, ChunkPos pos) { this.level = level; this.pos = pos; }

    public Level getLevel() { return level; }
    public ChunkPos getPos() { return pos; }
    /**
     * Reads the level at any position here, while the real chunk masks coordinates into its own
     * sections.
     */
    public BlockState getBlockState(BlockPos p) { return level.getBlockState(p); }
    public BlockEntity getBlockEntity(BlockPos p) { return new ChunkPos(p).equals(pos) ? level.getBlockEntity(p) : null; }
    public Set<BlockPos> getBlockEntitiesPos() {
        Set<BlockPos> out = new java.util.LinkedHashSet<>();
        for (BlockPos p : level.blockEntityPositions()) if ((p.getX() >> 4) == pos.x && (p.getZ() >> 4) == pos.z) out.add(p);
        return out;
    }
    /**
     * A fresh map per call, unlike the real chunk's live map.
     */
    public Map<BlockPos, BlockEntity> getBlockEntities() {
        Map<BlockPos, BlockEntity> out = new java.util.LinkedHashMap<>();
        for (BlockPos p : getBlockEntitiesPos()) out.put(p, level.getBlockEntity(p));
        return out;
    }
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] s = new LevelChunkSection[level.getSectionsCount()];
        for (int i = 0; i < s.length; i++) s[i] = new LevelChunkSection(level, pos, level.getMinSection() + i);
        return s;
    }
    public int getMinBuildHeight() { return level.getMinBuildHeight(); }
    public int getMaxBuildHeight() { return level.getMaxBuildHeight(); }
}
