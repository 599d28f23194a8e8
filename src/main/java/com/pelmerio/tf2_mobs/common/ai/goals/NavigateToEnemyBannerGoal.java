/*
 * Drives a mercenary mob to the enemy banner position known by its home banner. It first walks
 * team checkpoints one numbered stage at a time, then goes straight to the banner. canUse and
 * initRoute choose the starting stage. tick revalidates the current checkpoint, advances on exact
 * arrival, re-paths on a timer and runs stuck detection. resolveStuck either picks another
 * checkpoint for the same stage or teleports the mob beside its home banner and rebuilds the
 * route. Stage, last failed checkpoint, stuck and recovery counters and teleport cooldown live on
 * the mob, so they outlast stop(), while this goal's own fields are cleared there.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointNavigator;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Pathfinder-based banner route navigation.
 *
 * Route stages:
 * - stages 1-9 via checkpoints when checkpoints exist for this team
 * - always finish by moving to exact enemyBannerPos
 * - stage 10 = banner-only fallback when no checkpoints exist
 *
 * Mid-route failures/stuckness can trigger:
 * - alternate checkpoint picks for the same stage
 * - teleport alignment to home banner + fresh route attempt
 */
public class NavigateToEnemyBannerGoal<T extends MercEntity> extends Goal {

    /**
     * Stage number meaning "walk straight to the enemy banner". Stages 1 to 9 are checkpoint
     * indices, and 0 is what the route is reset to on arrival or teleport.
     */
    private static final int DIRECT_STAGE = 10;

    // Stuck detection
    private static final int STUCK_CHECK_INTERVAL = 40;   // every 2 seconds
    /**
     * In blocks. A check counts as stuck only when both the drop in distance to the target and the
     * raw displacement since the baseline are below this.
     */
    private static final double STUCK_PROGRESS_EPSILON = 0.75D;
    /**
     * Compared against the failed-recovery count kept on the mob. At this count resolveStuck
     * teleports even if another checkpoint could still be chosen.
     */
    private static final int MAX_STUCK_RECOVERIES_BEFORE_TELEPORT = 5;
    /**
     * Written to the mob's teleport cooldown after a teleport. While it is above zero, canUse
     * refuses and tick does nothing, and each tickTeleportCooldown call lowers it by one.
     */
    private static final int TELEPORT_COOLDOWN_TICKS = 40;

    private final T mob;
    private final double speed;
    /**
     * Kept squared so it can be compared with TeamCheckpointNavigator.distanceSq without square
     * roots; for example, stopDistance 2 gives 4.
     */
    private final double stopDistanceSq;
    /**
     * Ticks between periodic re-paths, clamped in the constructor to at least 5.
     */
    private final int recalcInterval;

    /**
     * Counts down in tick; the re-path fires on the tick after it reaches 0, so there are
     * recalcInterval + 1 ticks between re-paths.
     */
    private int recalcTicks;

    @Nullable private AbstractTeamBannerEntity homeBanner;
    /**
     * Refreshed from the home banner on every canUse and canContinueToUse, so a moved enemy banner
     * is picked up.
     */
    @Nullable private BlockPos bannerTargetPos;

    @Nullable private Path path;

    /**
     * Set in initRoute from whether the team has any checkpoint. When false, the route is
     * banner-only.
     */
    private boolean usingCheckpoints;
    /**
     * Checkpoint chosen for the current stage; null means one must be selected before moving.
     */
    @Nullable private BlockPos currentCheckpointPos;

    // stuck detection state
    private int stuckCheckTicks;
    /**
     * Baseline position and target distance for the next stuck check. MAX_VALUE makes the first
     * comparison show large progress, so it is never judged stuck.
     */
    private Vec3 stuckLastPos = Vec3.ZERO;
    private double stuckLastDistanceSq = Double.MAX_VALUE;

    public NavigateToEnemyBannerGoal(T mob, double speed, double stopDistance, int recalcIntervalTicks) {
        this.mob = mob;
        this.speed = speed;
        this.stopDistanceSq = stopDistance * stopDistance;
        // A 5-tick floor stops very small or negative intervals from re-pathing every tick.
        this.recalcInterval = Math.max(5, recalcIntervalTicks);
        // Only MOVE is claimed, so look goals can still run alongside this one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // Runs before any early return, so the cooldown drains even while the goal is not
        // selected.
        tickTeleportCooldown();

        if (mob.level().isClientSide()) return false;
        if (!(mob.level() instanceof ServerLevel serverLevel)) return false;
        if (!mob.isAlive()) return false;

        if (mob.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        // A valid combat target takes priority; the goal yields to combat.
        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;
        if (mob.hasBannerPathTeleportCooldown()) return false;

        this.homeBanner = mob.getHomeBanner();
        if (homeBanner == null || !homeBanner.isAlive()) return false;
        if (!homeBanner.hasEnemyBannerKnown()) return false;

        this.bannerTargetPos = homeBanner.getEnemyBannerPos();
        if (bannerTargetPos == null) return false;

        // Already within stop range of the enemy banner. Progress is cleared and the stage is set
        // to 0 instead of starting a route.
        if (TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos) <= stopDistanceSq) {
            mob.resetBannerPathProgressState();
            mob.setBannerPathStage(0);
            return false;
        }

        // The goal runs only if initRoute leaves a usable checkpoint or banner target.
        return initRoute(serverLevel);
    }

    @Override
    public boolean canContinueToUse() {
        tickTeleportCooldown();

        if (mob.level().isClientSide()) return false;
        if (!(mob.level() instanceof ServerLevel serverLevel)) return false;
        if (!mob.isAlive()) return false;

        if (mob.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        if (mob.getTarget() != null && mob.isValidCombatTarget(mob.getTarget())) return false;

        this.homeBanner = mob.getHomeBanner();
        if (homeBanner == null || !homeBanner.isAlive()) return false;
        if (!homeBanner.hasEnemyBannerKnown()) return false;

        this.bannerTargetPos = homeBanner.getEnemyBannerPos();
        if (bannerTargetPos == null) return false;

        int stage = mob.getBannerPathStage();

        // In a checkpoint stage the goal keeps running regardless of banner distance. It ends only
        // if no checkpoint can be chosen and the teleport restart also fails. Note that this check
        // can itself teleport the mob.
        if (usingCheckpoints && stage != DIRECT_STAGE) {
            if (currentCheckpointPos == null) {
                if (!selectCheckpointForStage(serverLevel, stage, false)) {
                    return teleportToHomeBannerAndRestart(serverLevel);
                }
            }
            return true;
        }

        // In banner-only mode, the goal continues until the stop distance is reached.
        return TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos) > stopDistanceSq;
    }

    @Override
    public void start() {
        this.recalcTicks = recalcInterval;
        this.stuckCheckTicks = STUCK_CHECK_INTERVAL;
        this.stuckLastPos = mob.position();
        // Seeds the stuck baseline before the first move; moveToCurrentStageTarget then resets it
        // again.
        this.stuckLastDistanceSq = getCurrentTargetDistanceSq();

        moveToCurrentStageTarget();
    }

    /**
     * Clears only goal-local state. The mob keeps its stage, so a later initRoute resumes from
     * stage 1 to 9 rather than restarting.
     */
    @Override
    public void stop() {
        mob.getNavigation().stop();
        path = null;
        homeBanner = null;
        bannerTargetPos = null;
        currentCheckpointPos = null;
        usingCheckpoints = false;
        recalcTicks = 0;

        stuckCheckTicks = 0;
        stuckLastPos = Vec3.ZERO;
        stuckLastDistanceSq = Double.MAX_VALUE;
    }

    @Override
    public void tick() {
        tickTeleportCooldown();

        if (!(mob.level() instanceof ServerLevel serverLevel)) return;
        if (homeBanner == null || bannerTargetPos == null) return;

        // During the post-teleport cooldown, no movement, re-pathing or stuck checks run.
        if (mob.hasBannerPathTeleportCooldown()) {
            return;
        }

        int stage = mob.getBannerPathStage();

        // Each tick the current checkpoint is rechecked. If it is no longer valid for this team
        // and stage, another is chosen. If none is left, the mob teleports home, and if that fails
        // it stops moving.
        if (usingCheckpoints && stage < DIRECT_STAGE) {
            if (currentCheckpointPos == null || !TeamCheckpointNavigator.isCheckpointStillValid(
                    serverLevel,
                    getCheckpointTeam(),
                    stage,
                    currentCheckpointPos
            )) {
                if (!selectCheckpointForStage(serverLevel, stage, false)) {
                    if (!teleportToHomeBannerAndRestart(serverLevel)) {
                        mob.getNavigation().stop();
                    }
                    return;
                }
                moveToCurrentStageTarget();
            } else if (TeamCheckpointNavigator.isReachedExactly(mob, currentCheckpointPos)) {
                mob.resetBannerPathProgressState();
                currentCheckpointPos = null;
                if (!advanceRouteOrFallback(serverLevel)) {
                    mob.getNavigation().stop();
                }
                return;
            }
        } else {
            // Direct-to-banner mode or no checkpoints: only success is final banner reach
            if (TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos) <= stopDistanceSq) {
                mob.getNavigation().stop();
                mob.resetBannerPathProgressState();
                mob.setBannerPathStage(0);
                usingCheckpoints = false;
                return;
            }
        }

        if (recalcTicks > 0) {
            recalcTicks--;
        } else {
            recalcTicks = recalcInterval;
            moveToCurrentStageTarget();
        }

        // Runs after any re-path, which has just restarted the stuck window.
        tickStuckDetection(serverLevel);
    }

    /**
     * Picks the route's start. With no checkpoints, it goes straight to DIRECT_STAGE. A stage
     * outside 1 to 9 (0 after arrival or teleport, or 10 from an earlier direct run) restarts at
     * the first existing checkpoint index. If no checkpoint can be picked for the stage, it
     * advances to later stages or falls back to the banner.
     */
    private boolean initRoute(ServerLevel serverLevel) {
        usingCheckpoints = TeamCheckpointNavigator.hasAnyCheckpoint(serverLevel, getCheckpointTeam());
        currentCheckpointPos = null;
        path = null;

        if (!usingCheckpoints) {
            mob.setBannerPathStage(DIRECT_STAGE);
            return true;
        }

        int stage = mob.getBannerPathStage();
        if (stage < 1 || stage > 9) {
            int first = TeamCheckpointNavigator.findFirstExistingIndex(serverLevel, getCheckpointTeam());
            // A result below 1 is treated as "no checkpoint index exists", which switches to
            // banner-only mode.
            if (first < 1) {
                usingCheckpoints = false;
                mob.setBannerPathStage(DIRECT_STAGE);
                return true;
            }
            stage = first;
            mob.setBannerPathStage(stage);
        }

        return selectCheckpointForStage(serverLevel, stage, false) || advanceRouteOrFallback(serverLevel);
    }

    /**
     * Moves to the next existing checkpoint index after the current stage, or to the banner when
     * none remains. When it falls back to the banner, it returns whether the mob is still outside
     * the stop distance.
     */
    private boolean advanceRouteOrFallback(ServerLevel serverLevel) {
        int stage = mob.getBannerPathStage();

        if (!usingCheckpoints) {
            mob.setBannerPathStage(DIRECT_STAGE);
            currentCheckpointPos = null;
            moveToCurrentStageTarget();
            return TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos) > stopDistanceSq;
        }

        int next = TeamCheckpointNavigator.findNextExistingIndex(serverLevel, getCheckpointTeam(), stage);
        if (next < 1) {
            mob.setBannerPathStage(DIRECT_STAGE);
            currentCheckpointPos = null;
            moveToCurrentStageTarget();
            return TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos) > stopDistanceSq;
        }

        mob.setBannerPathStage(next);
        // A failed-checkpoint exclusion applies only to the stage it was recorded on, so it is
        // cleared on every advance.
        mob.setBannerPathLastFailedCheckpointPos(null);
        currentCheckpointPos = null;

        if (!selectCheckpointForStage(serverLevel, next, false)) {
            // The stage is already set to next, so the recursive call searches beyond it when this
            // stage has no selectable checkpoint.
            return advanceRouteOrFallback(serverLevel);
        }

        moveToCurrentStageTarget();
        return true;
    }

    /**
     * Excludes the mob's last failed checkpoint, plus the current one when excludeCurrent is set,
     * then asks the navigator to choose one for the stage near the mob's position using the mob's
     * random source. On null it clears currentCheckpointPos and reports failure.
     */
    private boolean selectCheckpointForStage(ServerLevel serverLevel, int stage, boolean excludeCurrent) {
        Set<BlockPos> excluded = new HashSet<>();

        BlockPos lastFailed = mob.getBannerPathLastFailedCheckpointPos();
        if (lastFailed != null) {
            excluded.add(lastFailed);
        }
        if (excludeCurrent && currentCheckpointPos != null) {
            excluded.add(currentCheckpointPos);
        }

        BlockPos chosen = TeamCheckpointNavigator.chooseCheckpoint(
                serverLevel,
                getCheckpointTeam(),
                stage,
                mob.position(),
                mob.getRandom(),
                excluded
        );

        if (chosen == null) {
            currentCheckpointPos = null;
            return false;
        }

        currentCheckpointPos = chosen;
        return true;
    }

    /**
     * Targets the block centre (x + 0.5, z + 0.5) with accuracy 0. If createPath returns null, it
     * falls back to the coordinate form of moveTo. Every call restarts the 40-tick stuck
     * countdown, so a stuck check can only run when more than 40 ticks pass between moves, which
     * needs a recalc interval above 39.
     */
    private void moveToCurrentStageTarget() {
        int stage = mob.getBannerPathStage();

        if (stage == DIRECT_STAGE) {
            if (bannerTargetPos == null) return;

            path = mob.getNavigation().createPath(
                    bannerTargetPos.getX() + 0.5D,
                    bannerTargetPos.getY(),
                    bannerTargetPos.getZ() + 0.5D,
                    0
            );
            if (path != null) {
                mob.getNavigation().moveTo(path, speed);
            } else {
                mob.getNavigation().moveTo(
                        bannerTargetPos.getX() + 0.5D,
                        bannerTargetPos.getY(),
                        bannerTargetPos.getZ() + 0.5D,
                        speed
                );
            }
            resetStuckTracking();
            return;
        }

        if (currentCheckpointPos == null) return;

        path = mob.getNavigation().createPath(
                currentCheckpointPos.getX() + 0.5D,
                currentCheckpointPos.getY(),
                currentCheckpointPos.getZ() + 0.5D,
                0
        );
        if (path != null) {
            mob.getNavigation().moveTo(path, speed);
        } else {
            mob.getNavigation().moveTo(
                    currentCheckpointPos.getX() + 0.5D,
                    currentCheckpointPos.getY(),
                    currentCheckpointPos.getZ() + 0.5D,
                    speed
            );
        }
        resetStuckTracking();
    }

    /**
     * Counts down STUCK_CHECK_INTERVAL ticks, then compares against the baseline. Example:
     * baseline distanceSq 100 (10 blocks) and now 90.25 (9.5 blocks) gives progress 0.5. If the
     * mob has also moved under 0.75 blocks, the check counts as stuck. Otherwise the baseline
     * moves to the current values.
     */
    private void tickStuckDetection(ServerLevel serverLevel) {
        if (stuckCheckTicks > 0) {
            stuckCheckTicks--;
            return;
        }
        stuckCheckTicks = STUCK_CHECK_INTERVAL;

        double currentDistanceSq = getCurrentTargetDistanceSq();
        // Progress is the drop in straight-line distance, not in squared distance. Math.max guards
        // sqrt against negative input.
        double progress = Math.sqrt(Math.max(0.0D, stuckLastDistanceSq)) - Math.sqrt(Math.max(0.0D, currentDistanceSq));
        double moved = mob.position().distanceTo(stuckLastPos);

        if (progress < STUCK_PROGRESS_EPSILON && moved < STUCK_PROGRESS_EPSILON) {
            mob.incrementBannerPathStuckTicks();
            // With a threshold of 1, a single failed check triggers recovery.
            if (mob.getBannerPathStuckTicks() >= 1) {
                mob.setBannerPathStuckTicks(0);
                resolveStuck(serverLevel);
            }
        } else {
            mob.setBannerPathStuckTicks(0);
            stuckLastPos = mob.position();
            stuckLastDistanceSq = currentDistanceSq;
        }
    }

    /**
     * Counts a recovery and records the current checkpoint as failed, so reselection skips it. It
     * then tries another checkpoint on the same stage. It teleports instead once recoveries reach
     * the limit, in banner-only mode, at stage 10, or when no alternative exists.
     */
    private void resolveStuck(ServerLevel serverLevel) {
        int stage = mob.getBannerPathStage();
        mob.incrementBannerPathFailedRecoveries();

        if (currentCheckpointPos != null) {
            mob.setBannerPathLastFailedCheckpointPos(currentCheckpointPos);
        }

        currentCheckpointPos = null;

        if (mob.getBannerPathFailedRecoveries() >= MAX_STUCK_RECOVERIES_BEFORE_TELEPORT) {
            teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        if (!usingCheckpoints) {
            teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        if (stage >= 1 && stage <= 9) {
            if (selectCheckpointForStage(serverLevel, stage, false)) {
                moveToCurrentStageTarget();
                return;
            }
            teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        teleportToHomeBannerAndRestart(serverLevel);
    }

    private void resetStuckTracking() {
        stuckCheckTicks = STUCK_CHECK_INTERVAL;
        stuckLastPos = mob.position();
        stuckLastDistanceSq = getCurrentTargetDistanceSq();
    }

    /**
     * Distance to the current checkpoint in checkpoint stages, otherwise to the enemy banner. It
     * is MAX_VALUE when there is no banner target, which makes stuck progress look large.
     */
    private double getCurrentTargetDistanceSq() {
        int stage = mob.getBannerPathStage();
        if (stage == DIRECT_STAGE || currentCheckpointPos == null) {
            return bannerTargetPos == null
                    ? Double.MAX_VALUE
                    : TeamCheckpointNavigator.distanceSq(mob, bannerTargetPos);
        }
        return TeamCheckpointNavigator.distanceSq(mob, currentCheckpointPos);
    }

    /**
     * Picks a random point on a ring 1.5 to 4 blocks from the home banner's block centre. For
     * example, angle 0 and distance 2 give x = banner x + 2.5, floored to banner x + 2. It returns
     * false only when the home banner is gone or initRoute fails.
     */
    private boolean teleportToHomeBannerAndRestart(ServerLevel serverLevel) {
        if (homeBanner == null || !homeBanner.isAlive()) {
            return false;
        }

        BlockPos bannerPos = homeBanner.blockPosition();

        double minRadius = 1.5D;
        double maxRadius = 4.0D;
        double angle = serverLevel.random.nextDouble() * (Math.PI * 2.0D);
        double dist = minRadius + serverLevel.random.nextDouble() * (maxRadius - minRadius);

        double sxD = bannerPos.getX() + 0.5D + Math.cos(angle) * dist;
        double szD = bannerPos.getZ() + 0.5D + Math.sin(angle) * dist;

        int x = Mth.floor(sxD);
        int z = Mth.floor(szD);
        int baseY = bannerPos.getY();

        BlockPos bestPos = null;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

        // Scans down from the banner's Y for five levels (dy 0 to 4). It looks for a cell whose
        // block below has a collision shape while that cell and the one above have none, which is
        // a two-high standing space.
        for (int dy = 0; dy <= 4 && bestPos == null; dy++) {
            int y = baseY - dy;

            mut.set(x, y, z);
            BlockPos belowPos = mut.below();
            BlockPos atPos = mut.immutable();
            BlockPos abovePos = mut.above();

            BlockState below = serverLevel.getBlockState(belowPos);
            BlockState at = serverLevel.getBlockState(atPos);
            BlockState above = serverLevel.getBlockState(abovePos);

            boolean belowSolid = !below.getCollisionShape(serverLevel, belowPos).isEmpty();
            boolean atEmpty = at.getCollisionShape(serverLevel, atPos).isEmpty();
            boolean aboveEmpty = above.getCollisionShape(serverLevel, abovePos).isEmpty();

            if (belowSolid && atEmpty && aboveEmpty) {
                bestPos = atPos;
                break;
            }
        }

        if (bestPos == null) {
            // Scans upward only when the downward scan found nothing, starting one block above the
            // banner.
            for (int dy = 1; dy <= 4 && bestPos == null; dy++) {
                int y = baseY + dy;

                mut.set(x, y, z);
                BlockPos belowPos = mut.below();
                BlockPos atPos = mut.immutable();
                BlockPos abovePos = mut.above();

                BlockState below = serverLevel.getBlockState(belowPos);
                BlockState at = serverLevel.getBlockState(atPos);
                BlockState above = serverLevel.getBlockState(abovePos);

                boolean belowSolid = !below.getCollisionShape(serverLevel, belowPos).isEmpty();
                boolean atEmpty = at.getCollisionShape(serverLevel, atPos).isEmpty();
                boolean aboveEmpty = above.getCollisionShape(serverLevel, abovePos).isEmpty();

                if (belowSolid && atEmpty && aboveEmpty) {
                    bestPos = atPos;
                    break;
                }
            }
        }

        if (bestPos == null) {
            // Last resort, used without any collision check.
            bestPos = bannerPos.above();
        }

        mob.getNavigation().stop();
        mob.moveTo(
                bestPos.getX() + 0.5D,
                bestPos.getY(),
                bestPos.getZ() + 0.5D,
                mob.getYRot(),
                mob.getXRot()
        );

        mob.resetBannerPathProgressState();
        // Stage 0 makes initRoute restart from the first existing checkpoint. The cooldown then
        // blocks canUse and freezes tick until it drains.
        mob.setBannerPathStage(0);
        mob.setBannerPathTeleportCooldown(TELEPORT_COOLDOWN_TICKS);

        boolean ok = initRoute(serverLevel);
        if (ok) {
            moveToCurrentStageTarget();
        }
        return ok;
    }

    /**
     * Lowers the cooldown by one per call and never below zero.
     */
    private void tickTeleportCooldown() {
        int cd = mob.getBannerPathTeleportCooldown();
        if (cd > 0) {
            mob.setBannerPathTeleportCooldown(cd - 1);
        }
    }

    /**
     * The checkpoint team comes from the home banner's faction id, falling back to Tf2Team.NONE
     * when there is no banner.
     */
    private Tf2Team getCheckpointTeam() {
        if (homeBanner == null) return Tf2Team.NONE;
        return Tf2Team.fromId(homeBanner.getFactionId());
    }
}
