// Stand-in for the host API net.minecraft.world.level.BlockGetter, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public interface BlockGetter {
    BlockState getBlockState(BlockPos pos);
    BlockEntity getBlockEntity(BlockPos pos);
    default FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }
    /**
     * Fixed here; real heights follow the dimension, e.g. 0 to 256 in the Nether.
     */
    default int getMinBuildHeight() { return -64; }
    default int getHeight() { return 384; }
    default int getMaxBuildHeight() { return getMinBuildHeight() + getHeight(); }
    default int getMinSection() { return getMinBuildHeight() >> 4; }
    default int getSectionsCount() { return getHeight() >> 4; }
    default boolean isOutsideBuildHeight(int y) { return y < getMinBuildHeight() || y >= getMaxBuildHeight(); }
}
