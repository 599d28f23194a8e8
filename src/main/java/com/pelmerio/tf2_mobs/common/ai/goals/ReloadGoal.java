/*
 * Runs a mercenary's weapon reload as an AI goal that holds the MOVE and LOOK flags. canUse starts
 * it when the clip is empty and a target is present, or when the clip is partly empty after an
 * idle delay with no target. start fixes the slot and enters START. tick counts down ticksLeft and
 * advances the stage machine, and stop reports an unfinished reload and restores normal movement.
 * Every tick the merc also faces a live target and either walks to a reachable spot hidden from
 * the target's eyes or backpedals with a random sideways offset. Stage and cooldown fields are
 * shared by tick and its helpers and are reset in start and stop.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Reload with cover-seeking or strafing backpedal, gated by orderMode + per-slot ReloadMode. */
public class ReloadGoal<T extends MercEntity> extends Goal {

    /**
     * START waits reloadStartTicks and then branches on reload mode: PER_SHELL repeats INSERT once
     * per shell, other modes run CYCLE once. Both paths end in END and then DONE. IDLE is only the
     * value before the first start.
     */
    public enum Stage { IDLE, START, INSERT, CYCLE, END, DONE }

    private final T merc;

    private final double speedMod;
    private final int repathEveryTicks;

    private final int topOffDelayTicks;

    private final double retreatMin;
    private final double retreatMax;
    private final double strafeMax;

    private final int rechooseStrafeMin;
    private final int rechooseStrafeMax;

    /**
     * Every ammo read and write after start uses this slot. Switching weapons therefore ends the
     * goal through canContinueToUse instead of reloading the new weapon.
     */
    private MercEntity.WeaponSlot slotAtStart = MercEntity.WeaponSlot.PRIMARY;
    private Stage stage = Stage.IDLE;
    /**
     * tick decrements this once per tick and only advances the stage when it is already zero.
     * Every stage sets it to at least 1.
     */
    private int ticksLeft = 0;
    private int repathCd = 0;

    /**
     * Counts canUse polls made with no valid target, including polls where the clip is already
     * full, and resets whenever a target is present. With the default delay of 50, a partly empty
     * clip tops off on the 51st such poll.
     */
    private int noTargetTicks = 0;

    /**
     * A value of 0 means no side is chosen yet; otherwise 1 or -1 selects the side of the strafe
     * offset.
     */
    private int strafeDir = 0;
    private int strafeRechooseCd = 0;

    /**
     * Cleared by backpedalFromTarget and by stop, so a stored goal only survives while cover
     * movement keeps being chosen.
     */
    private Vec3 coverGoalPos = null;
    private int coverRepathCd = 0;
    /**
     * Spaces out full cover searches. In between, the merc backpedals unless the stored goal still
     * checks out.
     */
    private int coverSearchCd = 0;

    /** Uses default retreat numbers: (5.0, 8.0, 3.0), topOff=50, strafe=40..80, speed=1.0, repath=6. */
    public ReloadGoal(T merc) {
        // Defaults: speed 1.0, repath every 6 ticks, top-off delay 50, retreat 5.0 to 8.0, strafe
        // up to 3.0, and a new strafe side every 40 to 80 ticks.
        this(merc, 1.0, 6, 50, 5.0, 8.0, 3.0, 40, 80);
    }

    public ReloadGoal(
            T merc,
            double speedModifier,
            int repathIntervalTicks,
            int topOffDelayTicks,
            double retreatMin,
            double retreatMax,
            double strafeMax,
            int rechooseStrafeMin,
            int rechooseStrafeMax
    ) {
        this.merc = merc;
        this.speedMod = Math.max(0.05, speedModifier);
        this.repathEveryTicks = Math.max(1, repathIntervalTicks);

        this.topOffDelayTicks = Math.max(0, topOffDelayTicks);

        // Each maximum is clamped to at least its minimum. For example, retreat values of 5 and 3
        // become 5 and 5, and a strafe re-choose minimum of 2 becomes 5.
        this.retreatMin = Math.max(1.0, retreatMin);
        this.retreatMax = Math.max(this.retreatMin, retreatMax);
        this.strafeMax  = Math.max(0.0, strafeMax);

        this.rechooseStrafeMin = Math.max(5, rechooseStrafeMin);
        this.rechooseStrafeMax = Math.max(this.rechooseStrafeMin, rechooseStrafeMax);

        // Claiming MOVE and LOOK stops other goals with those flags from steering or turning the
        // merc during a reload.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Melee doesn't reload
        MercEntity.WeaponSlot slot = merc.getActiveSlot();
        if (slot == MercEntity.WeaponSlot.MELEE) return false;

        // Designer-driven: NONE means skip automatic reload for this weapon
        if (merc.reloadMode(slot) == MercEntity.ReloadMode.NONE) return false;

        // Can't reload if no clip size
        int clipMax = Math.max(0, merc.clipSize(slot));
        // A clip size of zero or less means the weapon has no clip to fill.
        if (clipMax <= 0) return false;

        int clip = merc.getClipAmmo(slot);
        int reserve = merc.getReserveAmmo(slot);

        // Can't reload if no reserve ammo
        if (reserve <= 0) return false;

        LivingEntity t = merc.getTarget();
        boolean hasTarget = (t != null && merc.isValidCombatTarget(t));

        // The interrupt check comes first, so a target that demands attention blocks the reload
        // even when the clip is empty.
        if (hasTarget && merc.shouldInterruptReload(slot, t)) {
            noTargetTicks = 0;
            return false;
        }

        if (hasTarget) {
            noTargetTicks = 0;
            // With a target, only an empty clip starts a reload, so a partly loaded weapon keeps
            // firing.
            return clip <= 0;
        }

        // No target: allow full topOff after delay
        if (clip >= clipMax) {
            noTargetTicks++;
            return false;
        }

        // Without a target, a partly empty clip is topped off only after topOffDelayTicks
        // consecutive target-free polls.
        if (noTargetTicks < topOffDelayTicks) {
            noTargetTicks++;
            return false;
        }

        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (merc.getActiveSlot() != slotAtStart) return false;

        // The current target is passed even when it is null, unlike canUse, which only asks with a
        // valid target.
        if (merc.shouldInterruptReload(slotAtStart, merc.getTarget())) return false;

        int clipMax = Math.max(0, merc.clipSize(slotAtStart));
        int clip = merc.getClipAmmo(slotAtStart);
        int reserve = merc.getReserveAmmo(slotAtStart);

        // A per-shell reload that already holds at least one shell stops when close combat
        // recently interrupted a reload, leaving the merc able to fire.
        if (merc.reloadMode(slotAtStart) == MercEntity.ReloadMode.PER_SHELL
                && clip > 0
                && merc.hasRecentCloseCombatReloadInterrupt()) {
            return false;
        }

        // During INSERT and END, a full clip or empty reserve does not end the goal. This lets
        // INSERT move to END on its own and lets END run out so onReloadFinish is called.
        if (this.stage != Stage.INSERT && this.stage != Stage.END) {
            if (clip >= clipMax) return false; // reload complete
            if (reserve <= 0) return false;    // out of reserve
        }

        return this.stage != Stage.DONE;
    }

    @Override
    public void start() {
        this.slotAtStart = merc.getActiveSlot();
        this.stage = Stage.START;
        // Clamping to at least 1 means START always lasts one or more ticks before the stage
        // branches.
        this.ticksLeft = Math.max(1, merc.reloadStartTicks(slotAtStart));
        this.repathCd = 0;

        merc.setCombatTrigger(false);

        // Free aim lets the merc move in one direction while its look keeps tracking the target.
        if (merc.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);

        if (!merc.allowReloadWhileMoving(slotAtStart) && !merc.getNavigation().isDone()) {
            merc.getNavigation().stop();
        }

        // A HOLD order keeps the merc in place while it reloads, even for weapons that allow
        // moving.
        if (isHoldOrderActive() && !merc.getNavigation().isDone()) {
            merc.getNavigation().stop();
        }

        merc.beginReloadSync();
        merc.onReloadStart(slotAtStart);
        merc.playReloadSound(merc.reloadStartSound(slotAtStart), slotAtStart);

        this.strafeDir = 0;
        this.strafeRechooseCd = 0;

        this.coverGoalPos = null;
        this.coverRepathCd = 0;
        this.coverSearchCd = 0;
    }

    @Override
    public void stop() {
        // Only a reload that actually began and left the clip below capacity counts as
        // interrupted. A CYCLE that already filled the clip, or a goal stopped in DONE, does not
        // trigger onReloadInterrupted.
        boolean interrupted = this.stage != Stage.DONE
                && this.stage != Stage.IDLE
                && merc.getClipAmmo(slotAtStart) < Math.max(0, merc.clipSize(slotAtStart));
        this.stage = Stage.DONE;
        this.ticksLeft = 0;

        // This runs on every stop, including after END has already called it.
        merc.finishReloadSync();
        if (interrupted) {
            merc.onReloadInterrupted(slotAtStart);
        }

        if (!merc.getNavigation().isDone()) merc.getNavigation().stop();

        if (merc.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(false);

        this.coverGoalPos = null;
        this.coverRepathCd = 0;
        this.coverSearchCd = 0;
    }

    @Override
    public void tick() {
        // Hold fire while reloading
        merc.setCombatTrigger(false);

        LivingEntity target = merc.getTarget();
        if (target != null && target.isAlive()) {
            lookAtTarget(target);

            // A false result means no movement was issued this tick, so any leftover path is
            // dropped and the merc stands still.
            if (!moveToCoverOrBackpedal(target)) {
                if (!merc.getNavigation().isDone()) merc.getNavigation().stop();
            }
        }

        // Movement and looking above run on every tick; only the stage logic waits for the
        // countdown.
        if (this.ticksLeft > 0) { this.ticksLeft--; return; }

        switch (this.stage) {
            case START -> {
                if (merc.reloadMode(slotAtStart) == MercEntity.ReloadMode.PER_SHELL) {
                    this.stage = Stage.INSERT;
                    merc.setReloadLoopSync();
                    this.ticksLeft = Math.max(1, merc.reloadPerShellTicks(slotAtStart));
                } else {
                    this.stage = Stage.CYCLE;
                    merc.setReloadLoopSync();
                    merc.playReloadSound(merc.reloadCycleSound(slotAtStart), slotAtStart);
                    this.ticksLeft = Math.max(1, merc.reloadCycleTicks(slotAtStart));
                }
            }

            // Example: clip size 6, clip 2, reserve 3 gives need 4 and put 3, leaving clip 5 and
            // reserve 0. With put 0, no ammo moves and onReloadCycle is skipped.
            case CYCLE -> {
                // Clip-fill reload: instantly top off on cycle completion
                int clipMax = Math.max(0, merc.clipSize(slotAtStart));
                int clip = merc.getClipAmmo(slotAtStart);
                int reserve = merc.getReserveAmmo(slotAtStart);

                int need = Math.max(0, clipMax - clip);
                int put = Math.min(need, reserve);

                if (put > 0) {
                    merc.setClipAmmo(slotAtStart, clip + put);
                    merc.setReserveAmmo(slotAtStart, reserve - put);
                    merc.onReloadCycle(slotAtStart);
                }

                this.stage = Stage.END;
                merc.setReloadEndSync();
                merc.playReloadSound(merc.reloadEndSound(slotAtStart), slotAtStart);
                this.ticksLeft = Math.max(1, merc.reloadEndTicks(slotAtStart));
            }

            // Each pass loads one shell and waits reloadPerShellTicks. A full clip or empty
            // reserve moves on to END instead.
            case INSERT -> {
                int clipMax = Math.max(0, merc.clipSize(slotAtStart));
                int clip = merc.getClipAmmo(slotAtStart);
                int reserve = merc.getReserveAmmo(slotAtStart);

                if (clip < clipMax && reserve > 0) {
                    merc.setClipAmmo(slotAtStart, clip + 1);
                    merc.setReserveAmmo(slotAtStart, reserve - 1);
                    merc.onReloadInsert(slotAtStart, 1);
                    merc.playReloadSound(merc.reloadInsertSound(slotAtStart), slotAtStart);
                    this.ticksLeft = Math.max(1, merc.reloadPerShellTicks(slotAtStart));
                } else {
                    this.stage = Stage.END;
                    merc.setReloadEndSync();
                    merc.playReloadSound(merc.reloadEndSound(slotAtStart), slotAtStart);
                    this.ticksLeft = Math.max(1, merc.reloadEndTicks(slotAtStart));
                }
            }

            // Completion is reported here. Setting DONE makes canContinueToUse return false, so
            // the goal is then stopped.
            case END -> {
                merc.onReloadFinish(slotAtStart);
                merc.finishReloadSync();
                this.stage = Stage.DONE;
            }

            default -> {}
        }
    }

    private void lookAtTarget(LivingEntity target) {
        Vec3 eye = target.getEyePosition();
        merc.getLookControl().setLookAt(eye.x, eye.y, eye.z, 360.0F, 360.0F);

        // Snap yaw, body and head rotation to face the target immediately
        float yaw = (float)(Math.toDegrees(Math.atan2(target.getZ() - merc.getZ(), target.getX() - merc.getX())) - 90.0);
        merc.setYRot(yaw);
        merc.yBodyRot = merc.getYRot();
        merc.yHeadRot = merc.getYRot();
        // Copying into the previous-tick fields stops rendering from interpolating out of the old
        // facing.
        merc.yBodyRotO = merc.yBodyRot;
        merc.yHeadRotO = merc.yHeadRot;
    }

    /**
     * Returns true when movement has been issued or is still pending, and false when tick should
     * stop navigation.
     */
    private boolean moveToCoverOrBackpedal(LivingEntity target) {
        if (!merc.allowReloadWhileMoving(this.slotAtStart)) {
            return false;
        }

        if (isHoldOrderActive()) {
            if (!merc.getNavigation().isDone()) merc.getNavigation().stop();
            return false;
        }

        // Returns true for any non-null LivingEntity, so with the live target passed from tick the
        // cover branch below is taken.
        if (!shouldSeekCoverWhileReloading(target)) {
            backpedalFromTarget(target);
            return true;
        }

        // A stored goal is checked again each tick (standable, hidden, reachable, within 8 blocks)
        // before it is reused.
        if (isGoodExistingCoverGoal(target, this.coverGoalPos)) {
            return moveToCoverGoal(this.coverGoalPos);
        }

        if (this.coverSearchCd > 0) {
            this.coverSearchCd--;
            backpedalFromTarget(target);
            return true;
        }

        // At least 4 ticks pass between searches, since each search runs a pathfind for every
        // candidate that passes the block checks.
        this.coverSearchCd = Math.max(4, this.repathEveryTicks);

        Vec3 found = findBestCoverPos(target);
        if (found != null) {
            this.coverGoalPos = found;
            return moveToCoverGoal(found);
        }

        this.coverGoalPos = null;
        backpedalFromTarget(target);
        return true;
    }

    private boolean shouldSeekCoverWhileReloading(LivingEntity target) {
        return target instanceof LivingEntity;
    }

    private boolean moveToCoverGoal(Vec3 goal) {
        if (goal == null) return false;
        if (merc.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);

        // Between repaths, the earlier moveTo is assumed to still be running and success is
        // reported.
        if (this.coverRepathCd > 0) {
            this.coverRepathCd--;
            return true;
        }

        boolean ok = merc.getNavigation().moveTo(goal.x, goal.y, goal.z, this.speedMod);
        this.coverRepathCd = this.repathEveryTicks;
        return ok;
    }

    private boolean isGoodExistingCoverGoal(LivingEntity target, Vec3 goal) {
        if (goal == null) return false;
        if (!isStandableCoverPos(goal, target)) return false;
        if (!isPathReachable(goal)) return false;

        double distSqr = merc.position().distanceToSqr(goal);

        // Compared squared: a goal more than 8 blocks away (64 squared) is dropped and searched
        // for again.
        if (distSqr > 8.0 * 8.0) return false;

        return true;
    }

    @Nullable
    private Vec3 findBestCoverPos(LivingEntity target) {
        Vec3 origin = merc.position();
        Vec3 targetPos = target.position();

        // 4 radii times 12 angles 30 degrees apart give 48 ring samples around the merc.
        double[] radii = new double[] { 2.0, 3.5, 5.0, 6.5 };
        int angleSteps = 12;

        double bestScore = Double.NEGATIVE_INFINITY;
        Vec3 best = null;

        for (double r : radii) {
            for (int i = 0; i < angleSteps; i++) {
                double ang = (Math.PI * 2.0) * i / (double)angleSteps;

                double x = origin.x + Math.cos(ang) * r;
                double z = origin.z + Math.sin(ang) * r;

                Vec3 candidate = findStandableNearbySpot(x, origin.y, z);
                if (candidate == null) continue;
                if (!isStandableCoverPos(candidate, target)) continue;
                if (!isPathReachable(candidate)) continue;

                double score = scoreCoverPos(candidate, target, origin, targetPos);

                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        // Three extra points lie directly away from the target, in case the ring misses a good
        // retreat. This part is skipped when merc and target share a position.
        Vec3 away = origin.subtract(targetPos);
        if (away.lengthSqr() > 1.0E-6) {
            away = away.normalize();

            // Crossing the away vector with up gives a horizontal perpendicular: (1,0,0) crossed
            // with (0,1,0) gives (0,0,1). With defaults, the points are 8 blocks straight back and
            // 6.8 blocks back with 3 blocks to either side.
            Vec3 right = away.cross(new Vec3(0.0, 1.0, 0.0));
            if (right.lengthSqr() > 1.0E-6) right = right.normalize();

            Vec3[] biasCandidates = new Vec3[] {
                    origin.add(away.scale(this.retreatMax)),
                    origin.add(away.scale(this.retreatMax * 0.85)).add(right.scale(this.strafeMax)),
                    origin.add(away.scale(this.retreatMax * 0.85)).add(right.scale(-this.strafeMax))
            };

            for (Vec3 raw : biasCandidates) {
                Vec3 candidate = findStandableNearbySpot(raw.x, origin.y, raw.z);
                if (candidate == null) continue;
                if (!isStandableCoverPos(candidate, target)) continue;
                if (!isPathReachable(candidate)) continue;

                // The flat +2 bonus favours these retreat-direction points over ring points with
                // similar scores.
                double score = scoreCoverPos(candidate, target, origin, targetPos) + 2.0;
                if (score > bestScore) {
                    bestScore = score;
                    best = candidate;
                }
            }
        }

        return best;
    }

    @Nullable
    private Vec3 findStandableNearbySpot(double x, double originY, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

        int baseY = Mth.floor(originY);

        // Scans from two blocks below the merc's height upward, so the lowest standable block in
        // that column wins.
        for (int dy = -2; dy <= 2; dy++) {
            int y = baseY + dy;

            pos.set(Mth.floor(x), y, Mth.floor(z));

            if (!isStandableBlockPos(pos)) continue;

            return Vec3.atBottomCenterOf(pos);
        }

        return null;
    }

    private boolean isStandableBlockPos(BlockPos pos) {
        BlockState feet = merc.level().getBlockState(pos);
        BlockState head = merc.level().getBlockState(pos.above());
        BlockState below = merc.level().getBlockState(pos.below());

        // Feet and head blocks must be replaceable, and the block below must be non-air and block
        // motion, so the merc has two free blocks over solid ground.
        if (!feet.canBeReplaced()) return false;
        if (!head.canBeReplaced()) return false;
        if (below.isAir()) return false;
        if (!below.blocksMotion()) return false;

        return true;
    }

    private boolean isStandableCoverPos(Vec3 pos, LivingEntity target) {
        if (pos == null) return false;

        BlockPos blockPos = BlockPos.containing(pos);

        if (!isStandableBlockPos(blockPos)) return false;

        // A spot counts as cover only if a ray from the merc's eye height there to the target's
        // eyes is blocked.
        Vec3 fromEyes = pos.add(0.0, merc.getEyeHeight(merc.getPose()), 0.0);
        if (hasLineOfSightBetween(fromEyes, target.getEyePosition())) return false;

        return true;
    }

    private boolean hasLineOfSightBetween(Vec3 from, Vec3 to) {
        ClipContext ctx = new ClipContext(
                from,
                to,
                ClipContext.Block.COLLIDER,
                ClipContext.Fluid.NONE,
                merc
        );

        // Collider shapes are traced and fluids ignored; a MISS means no block lies between the
        // two points.
        BlockHitResult hit = merc.level().clip(ctx);
        return hit.getType() == HitResult.Type.MISS;
    }

    private boolean isPathReachable(Vec3 pos) {
        // An accuracy of 0 requires the path to end at the spot itself, and canReach rejects
        // partial paths.
        Path path = merc.getNavigation().createPath(pos.x, pos.y, pos.z, 0);
        return path != null && path.canReach();
    }

    private double scoreCoverPos(Vec3 pos, LivingEntity target, Vec3 origin, Vec3 targetPos) {
        double score = 0.0;

        double distFromMerc = origin.distanceTo(pos);
        double distFromTarget = targetPos.distanceTo(pos);
        double currentTargetDist = targetPos.distanceTo(origin);

        // Base 12, minus 0.5 per block walked, plus 1.25 per block gained in distance from the
        // target, plus 4 when a solid block sits 0.8 toward the target. For example, 4 blocks away
        // and 3 blocks farther from the target with a wall gives 12 - 2 + 3.75 + 4 = 17.75.
        score += 12.0;
        score -= distFromMerc * 0.5;
        score += Math.max(0.0, distFromTarget - currentTargetDist) * 1.25;

        Vec3 toTarget = targetPos.subtract(pos);
        if (toTarget.lengthSqr() > 1.0E-6) {
            Vec3 dir = toTarget.normalize();

            Vec3 probe = pos.add(dir.scale(0.8));
            BlockPos probePos = BlockPos.containing(probe);
            BlockState state = merc.level().getBlockState(probePos);

            if (!state.isAir() && state.blocksMotion()) {
                score += 4.0;
            }
        }

        return score;
    }

    private void backpedalFromTarget(LivingEntity target) {
        // Clearing the goal and its repath cooldown means the next cover choice starts from a
        // fresh search or path.
        this.coverGoalPos = null;
        this.coverRepathCd = 0;

        if (!merc.allowReloadWhileMoving(this.slotAtStart)) return;

        if (isHoldOrderActive()) {
            if (!merc.getNavigation().isDone()) merc.getNavigation().stop();
            return;
        }

        Vec3 from = merc.position();
        Vec3 away = from.subtract(target.position()).normalize();
        // If merc and target coincide, the away vector has no length and no movement is issued.
        if (away.lengthSqr() < 1.0E-6) return;

        // The strafe side is kept for a random 40 to 80 ticks by default, so the merc does not
        // jitter between sides.
        if (this.strafeDir == 0 || this.strafeRechooseCd <= 0) {
            this.strafeDir = merc.getRandom().nextBoolean() ? 1 : -1;
            this.strafeRechooseCd = Mth.nextInt(merc.getRandom(), this.rechooseStrafeMin, this.rechooseStrafeMax);
        } else {
            this.strafeRechooseCd--;
        }

        Vec3 right = away.cross(new Vec3(0, 1, 0)).normalize();

        // A new random goal is drawn every tick: 5 to 8 blocks back and 0 to 3 blocks sideways by
        // default. Only the draw on a repath tick is used.
        double dist = Mth.lerp(merc.getRandom().nextDouble(), this.retreatMin, this.retreatMax);
        double strafe = merc.getRandom().nextDouble() * this.strafeMax;

        Vec3 goal = from.add(away.scale(dist)).add(right.scale(this.strafeDir * strafe));

        if (merc.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);

        // Paths are issued only every repathEveryTicks; earlier ticks just count down.
        if (this.repathCd > 0) { this.repathCd--; return; }

        boolean ok = merc.getNavigation().moveTo(goal.x, goal.y, goal.z, this.speedMod);

        // When the chosen side cannot be pathed, the mirrored goal on the other side is tried
        // once.
        if (!ok && this.strafeMax > 0.0) {
            Vec3 alt = from.add(away.scale(dist)).add(right.scale(-this.strafeDir * strafe));
            merc.getNavigation().moveTo(alt.x, alt.y, alt.z, this.speedMod);
        }

        this.repathCd = this.repathEveryTicks;
    }

    private boolean isHoldOrderActive() {
        return merc.getOrderMode() == MercEntity.OrderMode.HOLD;
    }
}
