// Stand-in for the host API net.minecraft.world.level.pathfinder.NodeEvaluator, written from the mod's calls.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.MagmaBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;

public class NodeEvaluator {
    public PathType getPathType(Mob mob, BlockPos pos) { return getPathType(mob.level(), pos); }

    public static PathType getPathType(BlockGetter level, BlockPos pos) {
        BlockState feet = level.getBlockState(pos);
        PathType t = typeOf(level, pos, feet);
        if (t != PathType.OPEN) return t;
        BlockState below = level.getBlockState(pos.below());
        PathType tb = typeOf(level, pos.below(), below);
        if (tb == PathType.LAVA || tb == PathType.DAMAGE_FIRE || tb == PathType.DAMAGE_OTHER) return tb;
        return tb == PathType.BLOCKED ? PathType.WALKABLE : PathType.OPEN;
    }

    private static PathType typeOf(BlockGetter level, BlockPos pos, BlockState s) {
        if (s.getFluidState().is(Fluids.LAVA)) return PathType.LAVA;
        if (s.getFluidState().is(Fluids.WATER)) return PathType.WATER;
        // Any campfire counts as fire here, lit or not; the real walk evaluator treats only lit
        // campfires as burning.
        if (s.getBlock() instanceof BaseFireBlock || s.getBlock() instanceof CampfireBlock || s.getBlock() instanceof MagmaBlock) return PathType.DAMAGE_FIRE;
        if (s.isAir() || s.getCollisionShape(level, pos).isEmpty()) return PathType.OPEN;
        return PathType.BLOCKED;
    }
}
