// Stand-in for the host API net.minecraft.world.entity.ai.util.DefaultRandomPos, written from the mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DefaultRandomPos {
    /** A random spot within the horizontal and vertical range around the mob, standing on the ground. */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource r = mob.getRandom();
        BlockPos p = mob.blockPosition().offset(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * horizontal + 1) - horizontal);
        // As the game keeps only spots a walker can stand on: up out of solid blocks, down onto the ground.
        net.minecraft.world.level.Level level = mob.level();
        for (int i = 0; i <= 2 * vertical && level.getBlockState(p).blocksMotion(); i++) p = p.above();
        for (int i = 0; i <= 2 * vertical && !level.getBlockState(p.below()).blocksMotion(); i++) p = p.below();
        return level.getBlockState(p).blocksMotion() || !level.getBlockState(p.below()).blocksMotion() ? null : Vec3.atBottomCenterOf(p);
    }
}
