/*
 * Steers a merc to its rally approach point while it has one, is not on HOLD and has no valid
 * combat target. Each path attempt first tries a teleporter route through
 * MercTeleporterRouteHelper.Navigator and otherwise paths straight there. While a route is active
 * the navigator is ticked instead, and a teleport or failure falls back to direct pathing. The
 * goal ends once the merc is inside the stop distance.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/** Moves a merc toward its rally approach point, using a teleporter route when one is available. */
public class RallyApproachGoal<T extends MercEntity> extends Goal {
    private final T merc;
    private final double speed;
    private final double stopDistanceSqr;
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    private int repathCooldown = 0;

    public RallyApproachGoal(T merc, double speed, double stopDistance) {
        this.merc = merc;
        // Speed is floored at 0.05 and shared with the teleporter navigator. A negative stop
        // distance counts as zero, and it is squared to compare against distanceToSqr.
        this.speed = Math.max(0.05D, speed);
        this.stopDistanceSqr = Math.max(0.0D, stopDistance) * Math.max(0.0D, stopDistance);
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(merc, this.speed);
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (!this.merc.hasRallyApproach()) return false;
        if (this.merc.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        // canUse ignores distance, so the goal can start while already at the point and then end
        // at the next canContinueToUse check.
        return this.merc.getTarget() == null || !this.merc.isValidCombatTarget(this.merc.getTarget());
    }

    @Override
    public boolean canContinueToUse() {
        if (!this.merc.hasRallyApproach()) return false;
        if (this.merc.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        if (this.merc.getTarget() != null && this.merc.isValidCombatTarget(this.merc.getTarget())) return false;
        Vec3 pos = this.merc.getRallyApproachPos();
        return pos != null && this.merc.distanceToSqr(pos) > this.stopDistanceSqr;
    }

    @Override
    public void start() {
        this.repathCooldown = 0;
        this.teleporterNavigator.clear();
        this.moveOnce();
    }

    @Override
    public void stop() {
        this.merc.getNavigation().stop();
        this.teleporterNavigator.clear();
    }

    @Override
    public void tick() {
        Vec3 pos = this.merc.getRallyApproachPos();
        if (pos == null) {
            this.teleporterNavigator.clear();
            return;
        }

        if (this.teleporterNavigator.hasRoute()) {
            MercTeleporterRouteHelper.TickResult result = this.teleporterNavigator.tick(BlockPos.containing(pos));
            // After a teleport or a failed route, the merc resumes direct pathing at once instead
            // of waiting out the cooldown.
            if (result == MercTeleporterRouteHelper.TickResult.TELEPORTED || result == MercTeleporterRouteHelper.TickResult.FAILED) {
                this.repathCooldown = 0;
                this.moveDirectly(pos);
            }
            return;
        }

        // Repaths come every 10 to 17 ticks, since nextInt(8) adds 0 to 7.
        if (this.repathCooldown > 0) {
            this.repathCooldown--;
            return;
        }

        this.moveOnce();
    }

    private void moveOnce() {
        Vec3 pos = this.merc.getRallyApproachPos();
        if (pos == null) return;

        BlockPos dest = BlockPos.containing(pos);
        // No teleporter route is tried while the merc is in water or a bubble column.
        if (!this.merc.isInWaterOrBubble() && this.teleporterNavigator.tryStart(dest)) {
            this.repathCooldown = 10 + this.merc.getRandom().nextInt(8);
            return;
        }

        this.moveDirectly(pos);
    }

    private void moveDirectly(Vec3 pos) {
        this.merc.getNavigation().moveTo(pos.x, pos.y, pos.z, this.speed);
        this.repathCooldown = 10 + this.merc.getRandom().nextInt(8);
    }
}
