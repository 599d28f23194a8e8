/*
 * Walks a merc back to its home banner once it is farther than guardRadius from it. This happens
 * only when it has no valid combat target, is not in HOLD mode, and the banner knows of no enemy
 * banner. canUse builds the first path, start follows it, and tick rebuilds the path periodically.
 * The goal ends after 30 consecutive in-radius checks, when navigation finishes, or when any start
 * condition other than HOLD stops holding.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.pathfinder.Path;

public class GuardTeamBannerGoal<T extends MercEntity> extends Goal {
    private final T mob;
    private final double speed;
    private final double guardRadiusSq;
    private final int recalcInterval;
    private final int minCenteringTicks;

    private int centeringTicks;
    private int recalcTicks;
    private AbstractTeamBannerEntity homeBanner;
    private BlockPos homePos;
    private Path path;

    public GuardTeamBannerGoal(T mob, double speed, double guardRadius, int recalcIntervalTicks) {
        this.mob = mob;
        this.speed = speed;
        this.guardRadiusSq = guardRadius * guardRadius;
        // Clamped so the path is rebuilt at most once every 6 ticks.
        this.recalcInterval = Math.max(5, recalcIntervalTicks);
        this.minCenteringTicks = 30;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        if (mob.level().isClientSide) return false;
        if (!mob.isAlive()) return false;
        if (mob.getOrderMode() == MercEntity.OrderMode.HOLD) return false;

        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;

        homeBanner = mob.getHomeBanner();
        if (homeBanner == null || !homeBanner.isAlive()) return false;
        if (homeBanner.hasEnemyBannerKnown()) return false;

        homePos = homeBanner.blockPosition();
        // Measured to the banner block's centre; inside the radius the goal stays idle.
        double distSq = mob.distanceToSqr(homePos.getX() + 0.5, homePos.getY() + 0.5, homePos.getZ() + 0.5);
        if (distSq <= guardRadiusSq) return false;

        // Targets the banner block's floor height with accuracy 0; no path means the goal does not
        // start.
        path = mob.getNavigation().createPath(homePos.getX() + 0.5, homePos.getY(), homePos.getZ() + 0.5, 0);
        return path != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (mob.level().isClientSide) return false;
        if (!mob.isAlive()) return false;
        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;
        if (homeBanner == null || !homeBanner.isAlive()) return false;
        if (homeBanner.hasEnemyBannerKnown()) return false;
        if (homePos == null) return false;

        double distSq = mob.distanceToSqr(homePos.getX() + 0.5, homePos.getY() + 0.5, homePos.getZ() + 0.5);
        // Counts consecutive in-radius checks and resets on leaving the radius, so drifting in and
        // out never reaches 30.
        if (distSq <= guardRadiusSq) {
            centeringTicks++;
            if (centeringTicks >= minCenteringTicks) return false;
        } else {
            centeringTicks = 0;
        }

        return !mob.getNavigation().isDone();
    }

    @Override
    public void start() {
        // Uses the path already built by canUse; the homePos branch is only a fallback.
        if (path != null) {
            mob.getNavigation().moveTo(path, speed);
        } else if (homePos != null) {
            mob.getNavigation().moveTo(homePos.getX() + 0.5, homePos.getY(), homePos.getZ() + 0.5, speed);
        }
        this.recalcTicks = recalcInterval;
        this.centeringTicks = 0;
    }

    @Override
    public void stop() {
        // Clears the banner and position, which tick treats as nothing to do.
        mob.getNavigation().stop();
        path = null;
        homePos = null;
        homeBanner = null;
    }

    @Override
    public void tick() {
        if (homePos == null || homeBanner == null) return;
        // Rebuilds the path once every recalcInterval + 1 ticks; with 20, that is every 21 ticks.
        // A failed rebuild keeps the current path.
        if (recalcTicks > 0) {
            recalcTicks--;
            return;
        }
        recalcTicks = recalcInterval;
        Path newPath = mob.getNavigation().createPath(homePos.getX() + 0.5, homePos.getY(), homePos.getZ() + 0.5, 0);
        if (newPath != null) {
            path = newPath;
            mob.getNavigation().moveTo(path, speed);
        }
    }
}
