/*
 * Fires multi-pellet hitscan shots. The server path traces each pellet to find living entities
 * hit, and the client path draws tracer lines with the same kind of spread. Callers supply a
 * Shooter that gives the level, origin, aim, pellet count, spread, range, random source, ally test
 * and tracer drawing. Both paths jitter each pellet's aim with dirWithSpread. The server path uses
 * trace, which lets the ray pass through soft blocks such as flowers and vines and then compares
 * the nearest solid block with the nearest entity hit.
 */
package com.pelmerio.tf2_mobs.common.util;

import com.pelmerio.tf2_mobs.common.config.ModClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class HitscanUtil {
    private HitscanUtil() {}

    /**
     * One pellet that struck a living entity, with the shot origin and the exact hit point.
     */
    public record Impact(LivingEntity victim, Vec3 start, Vec3 hitPos) {}

    public interface Shooter {
        Level level();
        Entity shooter();
        RandomSource rng();

        int pellets();
        double spreadDeg();
        double range();
        Vec3 start();
        Vec3 baseDir();

        boolean isAlliedTo(Entity other);

        void spawnTracer(Vec3 from, Vec3 to);
    }

    /**
     * Gives one Impact per pellet that hits, so a victim struck by several pellets appears several
     * times; pellets that are blocked or miss add nothing.
     */
    public static List<Impact> simulatePelletsServer(Shooter s) {
        ArrayList<Impact> out = new ArrayList<>();
        int pellets = Math.max(0, s.pellets());
        if (pellets == 0) return out;

        Vec3 start = s.start();
        Vec3 base = s.baseDir().normalize();
        double spread = Math.max(0.0, s.spreadDeg());
        // Range is at least one block, and a negative spread counts as zero, which sends every
        // pellet straight along the base direction.
        double range = Math.max(1.0, s.range());
        RandomSource rng = s.rng();

        for (int i = 0; i < pellets; i++) {
            Vec3 dir = dirWithSpread(base, spread, rng);
            Vec3 end = start.add(dir.scale(range));

            // The filter skips the shooter, dead or non-living entities and anything the shooter
            // counts as an ally.
            HitResult hit = trace(
                s.level(),
                s.shooter(),
                start,
                end,
                e -> (e instanceof LivingEntity le) && e.isAlive() && e != s.shooter() && !s.isAlliedTo(e)
            );

            if (hit != null && hit.getType() == HitResult.Type.ENTITY) {
                EntityHitResult ehr = (EntityHitResult) hit;
                if (ehr.getEntity() instanceof LivingEntity victim && victim.isAlive()) {
                    out.add(new Impact(victim, start, ehr.getLocation()));
                }
            }
        }
        return out;
    }

    /**
     * Tracers ignore entities and stop only at colliding blocks. They use three times the pellet
     * range, so a line can run past the point where a server pellet would end.
     */
    public static int spawnTracersClient(Shooter s, int ttl, float width, float r, float g, float b) {
        int spawned = 0;
        int pellets = Math.max(0, s.pellets());
        if (pellets == 0) return 0;

        Vec3 start = s.start();
        Vec3 base = s.baseDir().normalize();
        double spread = Math.max(0.0, s.spreadDeg());
        double range = Math.max(1.0, s.range()) * 3.0;
        RandomSource rng = s.rng();
        double skipChance = ModClientConfig.CLIENT.tracers.extraTracerSkipChance.get();

        for (int i = 0; i < pellets; i++) {
            // The first pellet is always drawn, and each later one is dropped with the configured
            // chance; e.g. 10 pellets at 0.5 draw about 1 + 9 × 0.5 = 5.5 lines.
            if (i > 0 && rng.nextFloat() < skipChance) continue;
            Vec3 dir = dirWithSpread(base, spread, rng);
            HitResult hit = s.level().clip(new ClipContext(
                start, start.add(dir.scale(range)),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, s.shooter()
            ));
            Vec3 end = hit.getType() == HitResult.Type.MISS ? start.add(dir.scale(range)) : hit.getLocation();
            s.spawnTracer(start, end);
            spawned++;
        }

        if (spawned == 0) {
            Vec3 dir = dirWithSpread(base, spread, rng);
            Vec3 end = start.add(dir.scale(range));
            s.spawnTracer(start, end);
            spawned = 1;
        }
        return spawned;
    }

    /**
     * Yaw and pitch each get independent Gaussian noise whose standard deviation is spreadDeg in
     * radians, so spread acts as a sigma rather than a hard cone edge.
     */
    public static Vec3 dirWithSpread(Vec3 baseDir, double spreadDeg, RandomSource rng) {
        if (spreadDeg <= 0.0) return baseDir.normalize();

        double sigmaRad = Math.toRadians(spreadDeg);
        double dYaw = rng.nextGaussian() * sigmaRad;
        double dPitch = rng.nextGaussian() * sigmaRad;

        // Turns the unit vector into yaw around the Y axis and pitch from its Y part; e.g. (0, 0,
        // 1) gives yaw π/2 and pitch 0.
        double yaw = Math.atan2(baseDir.z, baseDir.x);
        double pitch = Math.asin(Mth.clamp(baseDir.y, -1.0, 1.0));

        yaw += dYaw;
        // Keep pitch just short of straight up/down
        pitch = Mth.clamp(pitch + dPitch, -1.5706963267948966, 1.5706963267948966);

        double cp = Math.cos(pitch);
        double nx = Math.cos(yaw) * cp;
        double ny = Math.sin(pitch);
        double nz = Math.sin(yaw) * cp;
        return new Vec3(nx, ny, nz).normalize();
    }

    /**
     * Returns the nearer of the first solid block hit and the first filtered entity hit. It
     * returns null when the segment is shorter than 1e-6 or nothing is hit.
     */
    public static HitResult trace(Level level, Entity shooter, Vec3 start, Vec3 end, Predicate<Entity> filter) {
        Vec3 dir = end.subtract(start);
        double maxDist = dir.length();
        if (maxDist < 1e-6) return null;
        dir = dir.scale(1.0 / maxDist);

        Vec3 rayStart = start;
        BlockHitResult solidBlockHit = null;
        // Each pass clips again from just past the last soft block. After 16 soft blocks the loop
        // stops, and the ray counts as unblocked by blocks.
        for (int iter = 0; iter < 16; iter++) {
            HitResult hr = level.clip(new ClipContext(
                rayStart, end,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, shooter
            ));

            if (hr.getType() != HitResult.Type.BLOCK) break;

            BlockHitResult bhr = (BlockHitResult) hr;
            BlockPos pos = bhr.getBlockPos();
            BlockState state = level.getBlockState(pos);

            if (isSoftBlock(level, pos, state)) {
                Vec3 hitPos = hr.getLocation();
                double distFromStart = start.distanceTo(hitPos);
                // A soft hit at the end of the segment leaves nothing further to trace.
                if (distFromStart >= maxDist - 0.001) break;
                // Stepping 0.01 blocks past the hit point keeps clip from returning the same block
                // again.
                rayStart = hitPos.add(dir.scale(0.01));
            } else {
                solidBlockHit = bhr;
                break;
            }
        }
        double blockDistSqr = solidBlockHit != null ? start.distanceToSqr(solidBlockHit.getLocation()) : Double.POSITIVE_INFINITY;

        // The entity search runs from the original start over the whole segment, so soft blocks
        // never shield an entity. Its box is the shooter's box swept along the ray and grown by
        // one block on every side.
        AABB aabb = shooter.getBoundingBox().expandTowards(end.subtract(start)).inflate(1.0);
        EntityHitResult entityHit = ProjectileUtil.getEntityHitResult(level, shooter, start, end, aabb, filter::test);
        double entityDistSqr = entityHit != null ? start.distanceToSqr(entityHit.getLocation()) : Double.POSITIVE_INFINITY;

        // When the distances are equal, the block wins.
        if (entityDistSqr < blockDistSqr) return entityHit;
        if (solidBlockHit != null) return solidBlockHit;
        return null;
    }

    /**
     * A block is soft if it has no collision shape, is cobweb, a sweet berry bush or one of the
     * listed vine blocks, or carries the flowers tag.
     */
    private static boolean isSoftBlock(Level level, BlockPos pos, BlockState state) {
        if (state.getCollisionShape(level, pos).isEmpty()) return true;
        Block b = state.getBlock();
        if (b == Blocks.COBWEB || b == Blocks.SWEET_BERRY_BUSH || b == Blocks.VINE
         || b == Blocks.CAVE_VINES || b == Blocks.CAVE_VINES_PLANT || b == Blocks.TWISTING_VINES
         || b == Blocks.TWISTING_VINES_PLANT || b == Blocks.WEEPING_VINES || b == Blocks.WEEPING_VINES_PLANT) return true;
        if (state.is(BlockTags.FLOWERS)) return true;
        return false;
    }
}
