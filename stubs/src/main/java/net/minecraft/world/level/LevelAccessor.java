// Stand-in for the host API net.minecraft.world.level.LevelAccessor, written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends BlockGetter {
    RandomSource getRandom();
    boolean isClientSide();
    MinecraftServer getServer();
    long getGameTime();
    long getDayTime();
    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);
    boolean setBlock(BlockPos pos, BlockState state, int flags);
    boolean removeBlock(BlockPos pos, boolean isMoving);
    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }
}
