package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Moves a non-hired merc toward its raid target BlockPos until it has reached it.
 */
public final class MercRaidMoveToBlockGoal extends Goal {
    private final MercEntity mob;
    private final double speed;
    private final double reachDistSqr;
    private final int repathIntervalTicks;

    private int repathCooldown = 0;
    private boolean waterSteering = false;

    public MercRaidMoveToBlockGoal(MercEntity mob, double speed, double reachDist, int repathIntervalTicks) {
        this.mob = mob;
        this.speed = speed;
        // Squared so tick can compare against distanceToSqr without a root; the floor of 0.25
        // keeps a zero or tiny reach at half a block, e.g. reach 0.3 gives 0.09, raised to 0.25.
        this.reachDistSqr = Math.max(0.25D, reachDist * reachDist);
        // At least 1 so a zero or negative interval still makes tick wait one tick between repath
        // checks.
        this.repathIntervalTicks = Math.max(1, repathIntervalTicks);
        // Claims LOOK as well as MOVE because water steering drives the look control directly.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.mob.isHired()) return false;
        BlockPos pos = this.mob.getRaidMoveTargetPos();
        if (pos == null) return false;
        return !this.mob.hasReachedRaidPosition();
    }

    @Override
    public boolean canContinueToUse() {
        if (this.mob.isHired()) return false;
        BlockPos pos = this.mob.getRaidMoveTargetPos();
        if (pos == null) return false;
        return !this.mob.hasReachedRaidPosition();
    }

    @Override
    public void start() {
        this.repathCooldown = 0;
        this.waterSteering = false;
        // The cooldown starts at 0, so the first tick in tick may path again at once if this call
        // left the navigation done.
        this.tryRepath(this.mob.getRaidMoveTargetPos());
    }

    @Override
    public void tick() {
        BlockPos pos = this.mob.getRaidMoveTargetPos();
        if (pos == null) return;

        double tx = pos.getX() + 0.5D;
        double ty = pos.getY();
        double tz = pos.getZ() + 0.5D;

        // Horizontal distance check only; the mob's own Y is used for the target.
        if (this.mob.distanceToSqr(tx, this.mob.getY(), tz) <= this.reachDistSqr) {
            // Arrived. Mark as reached and stop pathing.
            this.mob.setReachedRaidPosition(true);
            this.mob.getNavigation().stop();
            this.waterSteering = false;

            // Damp horizontal velocity when in water or bubbles
            if (this.mob.isInWaterOrBubble()) {
                Vec3 v = this.mob.getDeltaMovement();
                // Keeps 20% of horizontal speed so the mob does not drift past the spot after
                // arriving; vertical speed is left to buoyancy.
                this.mob.setDeltaMovement(v.x * 0.2D, v.y, v.z * 0.2D);
            }

            return;
        }

        // In water, steer directly with the move control instead of pathing
        if (this.mob.isInWaterOrBubble()) {
            if (!this.waterSteering) {
                this.waterSteering = true;
                // Stops the path once on entering water so the navigation does not fight the
                // direct move control.
                this.mob.getNavigation().stop();
            }
            this.mob.getLookControl().setLookAt(tx, ty, tz, 30.0F, this.mob.getMaxHeadXRot());
            this.mob.getMoveControl().setWantedPosition(tx, ty, tz, this.speed);
            // Cleared so a repath check runs on the first tick after leaving water.
            this.repathCooldown = 0;
            return;
        }

        this.waterSteering = false;

        if (this.repathCooldown > 0) {
            this.repathCooldown--;
            return;
        }

        // Repaths only when the navigation has finished or holds no path, so an active path is
        // never replaced mid-route.
        this.repathCooldown = this.repathIntervalTicks;
        if (this.mob.getNavigation().isDone() || this.mob.getNavigation().getPath() == null) {
            this.tryRepath(pos);
        }
    }

    @Override
    public void stop() {
        this.repathCooldown = 0;
        this.waterSteering = false;
    }

    private void tryRepath(@Nullable BlockPos pos) {
        if (pos == null) return;

        // Uses the target's own Y so the path goal sits at the block; arrival in tick stays horizontal-only.
        this.mob.getNavigation().moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, this.speed);
    }
}
