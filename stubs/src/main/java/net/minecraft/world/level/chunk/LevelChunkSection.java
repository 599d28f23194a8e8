// Stand-in for the host API net.minecraft.world.level.chunk.LevelChunkSection, written from the mod's calls.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final ChunkPos chunk;
    private final int sectionY;

    public LevelChunkSection(Level level, ChunkPos chunk, int sectionY) { this.level = level; this.chunk = chunk; this.sectionY = sectionY; }

    public BlockState getBlockState(int x, int y, int z) {
        if (level.isSectionUntouched(chunk.x, sectionY, chunk.z)) return level.generatedStateAtY((sectionY << 4) + (y & 15));
        return level.getBlockState(new BlockPos(chunk.getMinBlockX() + (x & 15), (sectionY << 4) + (y & 15), chunk.getMinBlockZ() + (z & 15)));
    }

    public boolean hasOnlyAir() {
        if (level.isSectionUntouched(chunk.x, sectionY, chunk.z)) {
            for (int y = 0; y < 16; y++) if (!level.generatedStateAtY((sectionY << 4) + y).isAir()) return false;
            return true;
        }
        for (int y = 0; y < 16; y++) for (int z = 0; z < 16; z++) for (int x = 0; x < 16; x++) if (!getBlockState(x, y, z).isAir()) return false;
        return true;
    }
}
