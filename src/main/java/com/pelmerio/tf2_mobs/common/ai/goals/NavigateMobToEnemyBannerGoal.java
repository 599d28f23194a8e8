/*
 * Drives a non-merc mob toward the enemy banner that its home banner knows about, through the
 * team's numbered checkpoints when any exist or straight to the banner otherwise. canUse resolves
 * the home banner and enemy position, and initRoute picks the stage and first checkpoint. tick
 * then re-paths on a timer, advances a stage when a checkpoint is reached exactly, and checks for
 * lack of progress. Route progress (stage, stuck count, failed recoveries, last failed checkpoint,
 * teleport cooldown) is read and written per mob through TeamBannerPathAccess, not held in this
 * goal's fields. Repeated stuck recoveries end in a teleport beside the home banner and a fresh
 * route.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.TeamCheckpointNavigator;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.team_banner_path.TeamBannerPathAccess;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class NavigateMobToEnemyBannerGoal<T extends Mob> extends Goal {
    /**
     * Stage value meaning "path straight to the enemy banner". Checkpoint stages are 1 to 9, as
     * the range checks in initRoute and resolveStuck show, and 0 is the reset value that makes
     * initRoute pick the first existing checkpoint again.
     */
    private static final int DIRECT_STAGE = 10;

    /**
     * Ticks between progress checks. Movement of at least STUCK_PROGRESS_EPSILON blocks, or a
     * shrink in target distance of that much, within one window counts as progress.
     */
    private static final int STUCK_CHECK_INTERVAL = 40;
    private static final double STUCK_PROGRESS_EPSILON = 0.75D;
    /**
     * Failed recoveries at which resolveStuck stops retrying checkpoints and teleports. The
     * cooldown blocks canUse and tick for that many counts after a teleport.
     */
    private static final int MAX_STUCK_RECOVERIES_BEFORE_TELEPORT = 5;
    private static final int TELEPORT_COOLDOWN_TICKS = 40;

    private final T mob;
    private final double speed;
    private final double stopDistanceSq;
    private final int recalcInterval;

    /**
     * Counts down to the next periodic re-path in tick. The floor of 5 set in the constructor
     * keeps re-pathing from happening every tick.
     */
    private int recalcTicks;

    @Nullable
    private AbstractTeamBannerEntity homeBanner;

    @Nullable
    private BlockPos bannerTargetPos;

    /**
     * Last path built by moveToCurrentStageTarget. It is kept only to hand to the navigation and
     * is cleared in stop.
     */
    @Nullable
    private Path path;

    /**
     * Set by initRoute from whether the home banner's team has any checkpoint at all. When it is
     * false every stage runs as DIRECT_STAGE.
     */
    private boolean usingCheckpoints;

    @Nullable
    private BlockPos currentCheckpointPos;

    /**
     * Snapshot for stuck detection, reset by resetStuckTracking on every re-path. The MAX_VALUE
     * start makes the first comparison count as progress, since its square root is far larger than
     * any real distance.
     */
    private int stuckCheckTicks;
    private Vec3 stuckLastPos = Vec3.ZERO;
    private double stuckLastDistanceSq = Double.MAX_VALUE;

    public NavigateMobToEnemyBannerGoal(T mob, double speed, double stopDistance, int recalcIntervalTicks) {
        this.mob = mob;
        this.speed = speed;
        this.stopDistanceSq = stopDistance * stopDistance;
        this.recalcInterval = Math.max(5, recalcIntervalTicks);
        // Only MOVE is claimed, so goals that use LOOK can run alongside this one.
        this.setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        // The shared teleport cooldown counts down on each call here, in canContinueToUse and in
        // tick.
        this.tickTeleportCooldown();

        if (this.mob.level().isClientSide) {
            return false;
        }

        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (!this.mob.isAlive()) {
            return false;
        }

        // Mercs are excluded here outright and are left to their own goals.
        if (this.mob instanceof MercEntity) {
            return false;
        }

        // A current target blocks banner travel only if isValidCombatTarget accepts it. A target
        // with no team or a teammate does not hold the mob back.
        if (this.mob.getTarget() != null && this.isValidCombatTarget(this.mob.getTarget())) {
            return false;
        }

        if (this.hasBannerPathTeleportCooldown()) {
            return false;
        }

        this.homeBanner = TeamBannerPathAccess.getHomeBanner(this.mob);

        if (this.homeBanner == null || !this.homeBanner.isAlive()) {
            return false;
        }

        if (!this.homeBanner.hasEnemyBannerKnown()) {
            return false;
        }

        this.bannerTargetPos = this.homeBanner.getEnemyBannerPos();

        if (this.bannerTargetPos == null) {
            return false;
        }

        // Already within stop distance of the enemy banner: route progress is cleared and the
        // stage goes back to 0 so the next route starts from the first checkpoint.
        if (TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos) <= this.stopDistanceSq) {
            this.resetBannerPathProgressState();
            this.setBannerPathStage(0);
            return false;
        }

        return this.initRoute(serverLevel);
    }

    @Override
    public boolean canContinueToUse() {
        this.tickTeleportCooldown();

        if (this.mob.level().isClientSide) {
            return false;
        }

        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return false;
        }

        if (!this.mob.isAlive()) {
            return false;
        }

        if (this.mob instanceof MercEntity) {
            return false;
        }

        if (this.mob.getTarget() != null && this.isValidCombatTarget(this.mob.getTarget())) {
            return false;
        }

        this.homeBanner = TeamBannerPathAccess.getHomeBanner(this.mob);

        if (this.homeBanner == null || !this.homeBanner.isAlive()) {
            return false;
        }

        if (!this.homeBanner.hasEnemyBannerKnown()) {
            return false;
        }

        this.bannerTargetPos = this.homeBanner.getEnemyBannerPos();

        if (this.bannerTargetPos == null) {
            return false;
        }

        int stage = this.getBannerPathStage();

        // While walking checkpoints, the goal keeps running whatever the distance to the banner. A
        // lost checkpoint is replaced if possible, or else the mob teleports home and restarts,
        // and the goal ends only if both fail.
        if (this.usingCheckpoints && stage >= 1 && stage < DIRECT_STAGE) {
            if (this.currentCheckpointPos == null) {
                return this.selectCheckpointForStage(serverLevel, stage, false)
                        || this.teleportToHomeBannerAndRestart(serverLevel);
            }

            return true;
        }

        // In direct mode the goal ends once the squared distance to the banner is within
        // stopDistanceSq, e.g. a stop distance of 3 gives 9, so 2.9 blocks away ends it.
        return TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos) > this.stopDistanceSq;
    }

    @Override
    public void start() {
        // Both counters start full, so the first re-path and the first stuck check come a whole
        // interval after the initial move.
        this.recalcTicks = this.recalcInterval;
        this.stuckCheckTicks = STUCK_CHECK_INTERVAL;
        this.stuckLastPos = this.mob.position();
        this.stuckLastDistanceSq = this.getCurrentTargetDistanceSq();

        this.moveToCurrentStageTarget();
    }

    @Override
    public void stop() {
        this.mob.getNavigation().stop();
        this.path = null;
        this.homeBanner = null;
        this.bannerTargetPos = null;
        this.currentCheckpointPos = null;
        this.usingCheckpoints = false;
        this.recalcTicks = 0;
        this.stuckCheckTicks = 0;
        this.stuckLastPos = Vec3.ZERO;
        this.stuckLastDistanceSq = Double.MAX_VALUE;
    }

    @Override
    public void tick() {
        this.tickTeleportCooldown();

        if (!(this.mob.level() instanceof ServerLevel serverLevel)) {
            return;
        }

        if (this.homeBanner == null || this.bannerTargetPos == null) {
            return;
        }

        if (this.hasBannerPathTeleportCooldown()) {
            return;
        }

        int stage = this.getBannerPathStage();

        // Checkpoint handling runs only below DIRECT_STAGE, so a mob already in direct mode skips
        // to the banner distance check even if checkpoints exist.
        if (this.usingCheckpoints && stage < DIRECT_STAGE) {
            // A checkpoint is replaced when none is held or the navigator no longer accepts it for
            // this team and stage. If no replacement exists the mob teleports home, and navigation
            // stops only if that also fails.
            if (this.currentCheckpointPos == null
                    || !TeamCheckpointNavigator.isCheckpointStillValid(serverLevel, this.getCheckpointTeam(), stage, this.currentCheckpointPos)) {
                if (!this.selectCheckpointForStage(serverLevel, stage, false)) {
                    if (!this.teleportToHomeBannerAndRestart(serverLevel)) {
                        this.mob.getNavigation().stop();
                    }
                    return;
                }

                this.moveToCurrentStageTarget();
            } else if (TeamCheckpointNavigator.isReachedExactly(this.mob, this.currentCheckpointPos)) {
                this.resetBannerPathProgressState();
                this.currentCheckpointPos = null;

                if (!this.advanceRouteOrFallback(serverLevel)) {
                    this.mob.getNavigation().stop();
                }

                return;
            }
        } else if (TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos) <= this.stopDistanceSq) {
            this.mob.getNavigation().stop();
            this.resetBannerPathProgressState();
            this.setBannerPathStage(0);
            return;
        }

        // Periodic re-path: with recalcInterval 20 the path is rebuilt every 21st tick, since the
        // reset value is counted down to 0 before re-pathing. Each re-path also restarts the stuck
        // window through resetStuckTracking.
        if (this.recalcTicks > 0) {
            this.recalcTicks--;
        } else {
            this.recalcTicks = this.recalcInterval;
            this.moveToCurrentStageTarget();
        }

        this.tickStuckDetection(serverLevel);
    }

    /**
     * Returns whether the goal has a route to follow. With no checkpoints, or no index found, the
     * stage is DIRECT_STAGE and it returns true. A stored stage 1 to 9 is resumed as is, and any
     * other value is replaced by the first existing index. If no checkpoint can be chosen for the
     * stage, advanceRouteOrFallback moves on to later stages.
     */
    private boolean initRoute(ServerLevel serverLevel) {
        this.usingCheckpoints = TeamCheckpointNavigator.hasAnyCheckpoint(serverLevel, this.getCheckpointTeam());
        this.currentCheckpointPos = null;
        this.path = null;

        if (!this.usingCheckpoints) {
            this.setBannerPathStage(DIRECT_STAGE);
            return true;
        }

        int stage = this.getBannerPathStage();

        if (stage < 1 || stage > 9) {
            int first = TeamCheckpointNavigator.findFirstExistingIndex(serverLevel, this.getCheckpointTeam());

            if (first < 1) {
                this.usingCheckpoints = false;
                this.setBannerPathStage(DIRECT_STAGE);
                return true;
            }

            stage = first;
            this.setBannerPathStage(stage);
        }

        // Only the selection happens here, and movement starts in start(). In the fallback branch
        // advanceRouteOrFallback may already issue a move.
        return this.selectCheckpointForStage(serverLevel, stage, false)
                || this.advanceRouteOrFallback(serverLevel);
    }

    /**
     * Moves to the next existing checkpoint index after the current stage, or to DIRECT_STAGE when
     * there is none, and starts moving toward it. In direct mode the result is whether the mob is
     * still beyond stop distance of the banner.
     */
    private boolean advanceRouteOrFallback(ServerLevel serverLevel) {
        int stage = this.getBannerPathStage();

        if (!this.usingCheckpoints) {
            this.setBannerPathStage(DIRECT_STAGE);
            this.currentCheckpointPos = null;
            this.moveToCurrentStageTarget();
            return TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos) > this.stopDistanceSq;
        }

        int next = TeamCheckpointNavigator.findNextExistingIndex(serverLevel, this.getCheckpointTeam(), stage);

        if (next < 1) {
            this.setBannerPathStage(DIRECT_STAGE);
            this.currentCheckpointPos = null;
            this.moveToCurrentStageTarget();
            return TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos) > this.stopDistanceSq;
        }

        this.setBannerPathStage(next);
        // The last failed checkpoint belongs to the old stage, so it is cleared before choosing
        // for the new one and no longer excluded.
        this.setBannerPathLastFailedCheckpointPos(null);
        this.currentCheckpointPos = null;

        if (!this.selectCheckpointForStage(serverLevel, next, false)) {
            // The new stage had no choosable checkpoint, so the search goes on from it. Each call
            // reads the stage just set.
            return this.advanceRouteOrFallback(serverLevel);
        }

        this.moveToCurrentStageTarget();
        return true;
    }

    /**
     * Asks the navigator for a checkpoint of this stage near the mob, using the mob's random
     * source and excluding the last failed checkpoint and optionally the current one. On failure
     * currentCheckpointPos is cleared, which tick and canContinueToUse treat as "needs a new
     * checkpoint".
     */
    private boolean selectCheckpointForStage(ServerLevel serverLevel, int stage, boolean excludeCurrent) {
        Set<BlockPos> excluded = new HashSet<>();
        BlockPos lastFailed = this.getBannerPathLastFailedCheckpointPos();

        if (lastFailed != null) {
            excluded.add(lastFailed);
        }

        if (excludeCurrent && this.currentCheckpointPos != null) {
            excluded.add(this.currentCheckpointPos);
        }

        BlockPos chosen = TeamCheckpointNavigator.chooseCheckpoint(
                serverLevel,
                this.getCheckpointTeam(),
                stage,
                this.mob.position(),
                this.mob.getRandom(),
                excluded
        );

        if (chosen == null) {
            this.currentCheckpointPos = null;
            return false;
        }

        this.currentCheckpointPos = chosen;
        return true;
    }

    /**
     * Targets the block centre of either the enemy banner (DIRECT_STAGE) or the current
     * checkpoint, keeping the block's own Y. It first builds a path with accuracy 0 and, if that
     * returns null, falls back to moveTo with coordinates. Returns with no move when the matching
     * target is null.
     */
    private void moveToCurrentStageTarget() {
        int stage = this.getBannerPathStage();

        if (stage == DIRECT_STAGE) {
            if (this.bannerTargetPos == null) {
                return;
            }

            this.path = this.mob.getNavigation().createPath(
                    this.bannerTargetPos.getX() + 0.5D,
                    this.bannerTargetPos.getY(),
                    this.bannerTargetPos.getZ() + 0.5D,
                    0
            );

            if (this.path != null) {
                this.mob.getNavigation().moveTo(this.path, this.speed);
            } else {
                this.mob.getNavigation().moveTo(
                        this.bannerTargetPos.getX() + 0.5D,
                        this.bannerTargetPos.getY(),
                        this.bannerTargetPos.getZ() + 0.5D,
                        this.speed
                );
            }

            this.resetStuckTracking();
            return;
        }

        if (this.currentCheckpointPos == null) {
            return;
        }

        this.path = this.mob.getNavigation().createPath(
                this.currentCheckpointPos.getX() + 0.5D,
                this.currentCheckpointPos.getY(),
                this.currentCheckpointPos.getZ() + 0.5D,
                0
        );

        if (this.path != null) {
            this.mob.getNavigation().moveTo(this.path, this.speed);
        } else {
            this.mob.getNavigation().moveTo(
                    this.currentCheckpointPos.getX() + 0.5D,
                    this.currentCheckpointPos.getY(),
                    this.currentCheckpointPos.getZ() + 0.5D,
                    this.speed
            );
        }

        this.resetStuckTracking();
    }

    /**
     * Runs one comparison per window. Example: last distance 10 (squared 100), now 9.5 (squared
     * 90.25) gives progress 0.5, and if the mob also moved only 0.5 blocks neither reaches 0.75,
     * so it counts as stuck. Because the stuck count is compared with 1, a single stuck window
     * already triggers resolveStuck.
     */
    private void tickStuckDetection(ServerLevel serverLevel) {
        if (this.stuckCheckTicks > 0) {
            this.stuckCheckTicks--;
            return;
        }

        this.stuckCheckTicks = STUCK_CHECK_INTERVAL;

        double currentDistanceSq = this.getCurrentTargetDistanceSq();
        double distanceProgress = Math.sqrt(Math.max(0.0D, this.stuckLastDistanceSq))
                - Math.sqrt(Math.max(0.0D, currentDistanceSq));
        double movedDistance = this.mob.position().distanceTo(this.stuckLastPos);

        boolean madeProgress = distanceProgress >= STUCK_PROGRESS_EPSILON
                || movedDistance >= STUCK_PROGRESS_EPSILON;

        if (madeProgress) {
            this.setBannerPathStuckTicks(0);
            this.stuckLastPos = this.mob.position();
            this.stuckLastDistanceSq = currentDistanceSq;
            return;
        }

        this.incrementBannerPathStuckTicks();

        if (this.getBannerPathStuckTicks() >= 1) {
            this.setBannerPathStuckTicks(0);
            this.resolveStuck(serverLevel);
        }
    }

    /**
     * Each call counts one failed recovery and records the current checkpoint as failed, so the
     * next selection avoids it. Teleport comes at the fifth failure, in direct mode, at stages
     * outside 1 to 9, or when no other checkpoint is available. Otherwise a new checkpoint at the
     * same stage is tried.
     */
    private void resolveStuck(ServerLevel serverLevel) {
        int stage = this.getBannerPathStage();

        this.incrementBannerPathFailedRecoveries();

        if (this.currentCheckpointPos != null) {
            this.setBannerPathLastFailedCheckpointPos(this.currentCheckpointPos);
        }

        this.currentCheckpointPos = null;

        if (this.getBannerPathFailedRecoveries() >= MAX_STUCK_RECOVERIES_BEFORE_TELEPORT) {
            this.teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        if (!this.usingCheckpoints) {
            this.teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        if (stage >= 1 && stage <= 9) {
            if (this.selectCheckpointForStage(serverLevel, stage, false)) {
                this.moveToCurrentStageTarget();
                return;
            }

            this.teleportToHomeBannerAndRestart(serverLevel);
            return;
        }

        this.teleportToHomeBannerAndRestart(serverLevel);
    }

    private void resetStuckTracking() {
        this.stuckCheckTicks = STUCK_CHECK_INTERVAL;
        this.stuckLastPos = this.mob.position();
        this.stuckLastDistanceSq = this.getCurrentTargetDistanceSq();
    }

    /**
     * Distance used for progress: to the current checkpoint below DIRECT_STAGE when one is held,
     * otherwise to the enemy banner, or MAX_VALUE if no banner position is known.
     */
    private double getCurrentTargetDistanceSq() {
        int stage = this.getBannerPathStage();

        if (stage != DIRECT_STAGE && this.currentCheckpointPos != null) {
            return TeamCheckpointNavigator.distanceSq(this.mob, this.currentCheckpointPos);
        }

        return this.bannerTargetPos == null
                ? Double.MAX_VALUE
                : TeamCheckpointNavigator.distanceSq(this.mob, this.bannerTargetPos);
    }

    /**
     * Places the mob on a random ring 1.5 to 4 blocks around the home banner's block centre.
     * Example: angle 0 and distance 2 give x = bannerX + 2.5, floored to bannerX + 2, with z =
     * bannerZ. Returns false without moving if the home banner is missing or dead, otherwise
     * returns initRoute's result.
     */
    private boolean teleportToHomeBannerAndRestart(ServerLevel serverLevel) {
        if (this.homeBanner == null || !this.homeBanner.isAlive()) {
            return false;
        }

        BlockPos bannerPos = this.homeBanner.blockPosition();

        double minRadius = 1.5D;
        double maxRadius = 4.0D;

        double angle = serverLevel.random.nextDouble() * Math.PI * 2.0D;
        double dist = minRadius + serverLevel.random.nextDouble() * (maxRadius - minRadius);

        double sxD = bannerPos.getX() + 0.5D + Math.cos(angle) * dist;
        double szD = bannerPos.getZ() + 0.5D + Math.sin(angle) * dist;

        int x = Mth.floor(sxD);
        int z = Mth.floor(szD);
        int baseY = bannerPos.getY();

        BlockPos bestPos = null;
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();

        // Searches from banner height down to 4 blocks below, then up to 4 above, for a spot with
        // collision below and none at head and feet. The immutable copy keeps bestPos fixed while
        // mut is reused.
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

        // No standing spot in either column: the block above the banner is used even though it was
        // not tested.
        if (bestPos == null) {
            bestPos = bannerPos.above();
        }

        this.mob.getNavigation().stop();
        this.mob.moveTo(bestPos.getX() + 0.5D, bestPos.getY(), bestPos.getZ() + 0.5D, this.mob.getYRot(), this.mob.getXRot());

        // Restarting at stage 0 makes initRoute begin again from the first existing checkpoint.
        // The cooldown then keeps canUse and tick idle for a short while.
        this.resetBannerPathProgressState();
        this.setBannerPathStage(0);
        this.setBannerPathTeleportCooldown(TELEPORT_COOLDOWN_TICKS);

        boolean ok = this.initRoute(serverLevel);

        if (ok) {
            this.moveToCurrentStageTarget();
        }

        return ok;
    }

    private void tickTeleportCooldown() {
        int cd = this.getBannerPathTeleportCooldown();

        if (cd > 0) {
            this.setBannerPathTeleportCooldown(cd - 1);
        }
    }

    /**
     * Checkpoints are looked up for the home banner's faction, not the mob's own team; NONE is
     * returned when there is no home banner.
     */
    private Tf2Team getCheckpointTeam() {
        if (this.homeBanner == null) {
            return Tf2Team.NONE;
        }

        return Tf2Team.fromId(this.homeBanner.getFactionId());
    }

    /**
     * Accepts a target only if it is alive and attackable, not allied, not a creative or spectator
     * player, and has a team different from the mob's. Both teams must be something other than
     * NONE.
     */
    private boolean isValidCombatTarget(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) {
            return false;
        }

        if (!this.mob.canAttack(target)) {
            return false;
        }

        if (this.mob.isAlliedTo(target)) {
            return false;
        }

        if (target instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return false;
        }

        Tf2Team myTeam = Tf2Teams.getTeam(this.mob);
        Tf2Team targetTeam = Tf2Teams.getTeam(target);

        if (myTeam == Tf2Team.NONE) {
            return false;
        }

        if (targetTeam == Tf2Team.NONE) {
            return false;
        }

        if (myTeam == targetTeam) {
            return false;
        }

        return true;
    }

    /**
     * These accessors forward to per-mob state in TeamBannerPathAccess, so route progress is not
     * stored in this goal's fields and stop() does not clear it.
     */
    private int getBannerPathStage() {
        return TeamBannerPathAccess.getBannerPathStage(this.mob);
    }

    private void setBannerPathStage(int stage) {
        TeamBannerPathAccess.setBannerPathStage(this.mob, stage);
    }

    private int getBannerPathFailedRecoveries() {
        return TeamBannerPathAccess.getBannerPathFailedRecoveries(this.mob);
    }

    private void incrementBannerPathFailedRecoveries() {
        TeamBannerPathAccess.incrementBannerPathFailedRecoveries(this.mob);
    }

    private int getBannerPathStuckTicks() {
        return TeamBannerPathAccess.getBannerPathStuckTicks(this.mob);
    }

    private void setBannerPathStuckTicks(int value) {
        TeamBannerPathAccess.setBannerPathStuckTicks(this.mob, value);
    }

    private void incrementBannerPathStuckTicks() {
        TeamBannerPathAccess.incrementBannerPathStuckTicks(this.mob);
    }

    private int getBannerPathTeleportCooldown() {
        return TeamBannerPathAccess.getBannerPathTeleportCooldown(this.mob);
    }

    private void setBannerPathTeleportCooldown(int value) {
        TeamBannerPathAccess.setBannerPathTeleportCooldown(this.mob, value);
    }

    private boolean hasBannerPathTeleportCooldown() {
        return this.getBannerPathTeleportCooldown() > 0;
    }

    @Nullable
    private BlockPos getBannerPathLastFailedCheckpointPos() {
        return TeamBannerPathAccess.getBannerPathLastFailedCheckpointPos(this.mob);
    }

    private void setBannerPathLastFailedCheckpointPos(@Nullable BlockPos pos) {
        TeamBannerPathAccess.setBannerPathLastFailedCheckpointPos(this.mob, pos);
    }

    /**
     * Clears progress-related route state for this mob; which values it touches is decided inside
     * TeamBannerPathAccess.
     */
    private void resetBannerPathProgressState() {
        TeamBannerPathAccess.resetBannerPathProgressState(this.mob);
    }
}
