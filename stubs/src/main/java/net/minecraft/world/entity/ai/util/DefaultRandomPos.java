// Stand-in for the host API net.minecraft.world.entity.ai.util.DefaultRandomPos, written from the mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class DefaultRandomPos {
    /** A random spot within the horizontal and vertical range around the mob, at the mob's height range. */
    @Nullable
    public static Vec3 getPos(PathfinderMob mob, int horizontal, int vertical) {
        RandomSource r = mob.getRandom();
        BlockPos p = mob.blockPosition().offset(r.nextInt(2 * horizontal + 1) - horizontal, r.nextInt(2 * vertical + 1) - vertical, r.nextInt(2 * horizontal + 1) - horizontal);
        return Vec3.atBottomCenterOf(p);
    }
}
