// Stand-in for the host API net.minecraft.world.entity.ai.util.LandRandomPos, written from the mod's calls.
package net.minecraft.world.entity.ai.util;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.phys.Vec3;
import org.jetbrains.annotations.Nullable;

public class LandRandomPos {
    /** A spot on the mob's level, up to the horizontal range away, on the side opposite to the given point. */
    @Nullable
    public static Vec3 getPosAway(PathfinderMob mob, int horizontal, int vertical, Vec3 awayFrom) {
        Vec3 dir = mob.position().subtract(awayFrom);
        dir = new Vec3(dir.x, 0, dir.z);
        RandomSource r = mob.getRandom();
        if (dir.lengthSqr() < 1.0E-6) dir = new Vec3(r.nextDouble() - 0.5, 0, r.nextDouble() - 0.5);
        double angle = Math.atan2(dir.z, dir.x) + (r.nextDouble() - 0.5) * Math.PI / 2;
        double dist = horizontal * (0.5 + r.nextDouble() * 0.5);
        // Unlike Minecraft, this keeps the mob's own height and never checks for land.
        return Vec3.atBottomCenterOf(mob.blockPosition()).add(Math.cos(angle) * dist, 0, Math.sin(angle) * dist);
    }
}
