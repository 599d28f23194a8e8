/*
 * Runs a melee boss mob's fight against its current target, once per tick. Each tick it aims at a
 * slightly delayed point on the target and chooses, in priority order, between a mighty slam,
 * jumps, a sweeping charge and punches. Every ability branch can end the tick early. When the mob
 * is out of punch range it chases, either in a straight line through the move control or along a
 * smoothed pathfinder goal, with stuck recovery. Inside punch range it sometimes steps back or
 * sideways to reposition. The chase, stuck, sweep-prep and reposition state lives in fields that
 * are reset in start and stop.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import java.util.ArrayDeque;
import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class SaxtonCombatGoal extends Goal {
    private final SaxtonHaleEntity saxton;
    private final double speed;
    private final double engageRange;
    private final double punchRange;

    /**
     * Holds aim samples in arrival order. It is capped at focusDelayTicks entries, and peekFirst
     * returns the oldest one. With a cap of 2, the mob aims at where the target was one tick
     * earlier; on the first tick only the current sample exists.
     */
    private final ArrayDeque<Vec3> lookBuffer = new ArrayDeque<>();
    private int focusDelayTicks = 2;

    /**
     * Largest yaw change per tick in degrees. The fast step is used with line of sight and the
     * slow step without it.
     */
    private float yawStepFast = 24.0f;
    private float yawStepSlow = 12.0f;

    /**
     * The angle-gated basic punch only starts when the body yaw is within this many degrees of the
     * focus point.
     */
    private float startPunchMaxAngleDeg = 45.0f;

    /**
     * canDirectChaseTo tests this many evenly spaced boxes along the line. It rejects any
     * destination that is more than directMaxDy blocks higher than the mob.
     */
    private int directSamples = 9;
    private double directMaxDy = 1.25;

    /**
     * When directMode is true, the mob moves straight at the target through the move control
     * instead of through navigation. directCheckCd spaces out the straight-line checks.
     */
    private boolean directMode = false;
    private int directCheckCd = 0;
    private Vec3 navGoal = null;
    private int navGoalRepathCd = 0;
    /**
     * Sets the navigation repath interval, which is 4 to 7 ticks. navGoalLerp is the share of each
     * new path goal blended into navGoal every tick.
     */
    private int navGoalIntervalMin = 4;
    private int navGoalIntervalMax = 7;
    private float navGoalLerp = 0.45f;

    /**
     * lastPos and stuckTicks detect standing still. While directLockTicks is positive, a failed
     * straight-line check leaves directMode unchanged instead of clearing it.
     */
    private Vec3 lastPos = null;
    private int stuckTicks = 0;
    private int directLockTicks = 0;

    private boolean repositionActive = false;
    private int repositionTicks = 0;
    private int repositionCooldownTicks = 0;
    private int repositionRepathCd = 0;
    private Vec3 repositionGoal = null;
    /**
     * Sets the ranges for close repositioning, in ticks and blocks. Each pair is drawn uniformly,
     * and integer pairs include both ends.
     */
    private double repositionTriggerRange = 4.5;
    private int repositionCooldownMin = 12;
    private int repositionCooldownMax = 24;
    private int repositionDurationMin = 4;
    private int repositionDurationMax = 8;
    private double repositionBackMin = 2.0;
    private double repositionBackMax = 3.6;
    private double repositionStrafeMin = 2.6;
    private double repositionStrafeMax = 4.2;
    private int repositionRepathMin = 1;
    private int repositionRepathMax = 2;

    /**
     * Largest vertical gap from the mob's eyes to the target's box that still allows a punch.
     */
    private static final double PUNCH_MAX_DY = 4.0;
    /**
     * Squared per-tick movement below which a tick counts as stuck. This equals moving less than
     * 0.04 blocks.
     */
    private static final double STUCK_EPS_SQR = 0.0016;
    private static final int STUCK_SOFT_TICKS = 5;
    private static final int STUCK_HARD_TICKS = 10;
    /**
     * A sweep retreat lasts at most 10 ticks and heads to a point 4 to 5 blocks away from the
     * target.
     */
    private static final int SWEEP_RETREAT_MAX_TICKS = 10;
    private static final double SWEEP_RETREAT_MIN_DIST = 4.0;
    private static final double SWEEP_RETREAT_MAX_DIST = 5.0;
    private static final double SWEEP_NEAR_DIST = 4.0;
    /**
     * State for the short retreat taken before a sweeping charge when the target is too close.
     */
    private boolean sweepPrepActive = false;
    private int sweepPrepTicks = 0;
    private Vec3 sweepPrepGoal = null;

    public SaxtonCombatGoal(SaxtonHaleEntity saxton, double speed, double engageRange, double punchRange) {
        this.saxton = saxton;
        this.speed = speed;
        this.engageRange = engageRange;
        this.punchRange = punchRange;
        // Claiming MOVE and LOOK keeps other goals that need those controls from running alongside
        // this one.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        LivingEntity t = this.saxton.getTarget();
        return t != null && t.isAlive();
    }

    @Override
    public boolean canContinueToUse() {
        LivingEntity t = this.saxton.getTarget();
        return t != null && t.isAlive();
    }

    @Override
    public void start() {
        this.lookBuffer.clear();
        // Free aim is switched on here and switched off in stop, so the two calls must stay
        // paired.
        if (this.saxton.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);
        this.lastPos = null;
        this.stuckTicks = 0;
        this.directLockTicks = 0;
        this.sweepPrepActive = false;
        this.sweepPrepTicks = 0;
        this.sweepPrepGoal = null;
        this.repositionActive = false;
        this.repositionTicks = 0;
        this.repositionCooldownTicks = 0;
        this.repositionRepathCd = 0;
        this.repositionGoal = null;
    }

    @Override
    public void stop() {
        this.lookBuffer.clear();
        this.saxton.getNavigation().stop();
        if (this.saxton.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(false);
        this.lastPos = null;
        this.stuckTicks = 0;
        this.directLockTicks = 0;
        this.navGoal = null;
        this.navGoalRepathCd = 0;
        this.sweepPrepActive = false;
        this.sweepPrepTicks = 0;
        this.sweepPrepGoal = null;
        this.repositionActive = false;
        this.repositionTicks = 0;
        this.repositionCooldownTicks = 0;
        this.repositionRepathCd = 0;
        this.repositionGoal = null;
    }

    @Override
    public void tick() {
        // This call comes before every early return, so it happens on every tick, even one with no
        // target.
        this.saxton.markCombatGoalTicked();

        LivingEntity t = this.saxton.getTarget();
        if (t == null || !t.isAlive()) return;

        boolean hasLOS = this.saxton.hasLineOfSight(t);
        // The reposition cooldown counts down before the slam check returns. It therefore keeps
        // running while a slam is active.
        if (this.repositionCooldownTicks > 0) this.repositionCooldownTicks--;

        if (this.saxton.isMightySlamActive()) return;

        // The slam needs the mob airborne, at most 4 blocks away horizontally (16 squared) and at
        // least 8 blocks above the target. For example, dx 3 and dz 2 give h2 = 13, which is in
        // range.
        if (this.saxton.isMightySlamReady() && !this.saxton.onGround()) {
            double dx = t.getX() - this.saxton.getX();
            double dz = t.getZ() - this.saxton.getZ();
            double h2 = dx * dx + dz * dz;
            double v = this.saxton.getY() - t.getY();
            if (h2 <= 16.0 && v >= 8.0 && this.saxton.tryStartMightySlam(t)) return;
        }

        // These jump checks run on the ground only and are tried in order. A target whose eyes are
        // more than 3.5 blocks higher gets a brave jump. A target more than 16 blocks away gets a
        // far jump. Otherwise, while the slam is ready, there is a 1 in 120 chance per tick of a
        // brave jump with the flag set.
        if (this.saxton.onGround() && !this.saxton.isSweepingActive()) {
            double dy = t.getEyeY() - this.saxton.getEyeY();
            double dx = t.getX() - this.saxton.getX();
            double dz = t.getZ() - this.saxton.getZ();
            double horiz = Math.sqrt(dx * dx + dz * dz);

            if (dy > 3.5) this.saxton.tryStartBraveJump(t, false);
            else if (horiz > 16.0) this.saxton.tryStartFarBraveJump(t);
            else if (this.saxton.isMightySlamReady() && this.saxton.getRandom().nextInt(120) == 0) this.saxton.tryStartBraveJump(t, true);
        }

        // During sweep flight the mob aims at a point 8 blocks ahead along the sweep direction and
        // skips all other logic.
        if (this.saxton.isSweepingFlightActive()) {
            Vec3 d = this.saxton.getSweepDir();
            if (d != null && d.lengthSqr() > 1.0e-6) {
                Vec3 p = this.saxton.position().add(d.normalize().scale(8.0));
                updateAimAndSyncBody(p, true);
            }
            return;
        }

        if (!this.saxton.isSweepLockedAfterBraveJump() && this.saxton.isSweepingChargeReady() && !this.saxton.isSweepingActive()) {
            // Airborne: start the charge right away
            if (!this.saxton.onGround()) {
                // The look buffer can still be empty here, for example on the goal's first tick.
                // The fallback is then the nearest point on the target's box.
                Vec3 fp = peekFocus() != null ? peekFocus() : targetAimPoint(t);
                this.saxton.tryStartSweepingCharge(t, fp);
                return;
            }
            double d2 = this.saxton.distanceToSqr(t);
            // At a distance of 4 blocks or more the charge starts at once.
            if (d2 >= 16.0) { // 4 blocks
                Vec3 fp = peekFocus() != null ? peekFocus() : targetAimPoint(t);
                this.saxton.tryStartSweepingCharge(t, fp);
                return;
            }
            // Too close to charge: do a short retreat first (random 4-5 blocks)
            if (!this.sweepPrepActive && d2 <= 16.0) {
                beginSweepPrep(t);
            }
            // While the prep retreat runs, the tick ends here, so chasing, stuck recovery and
            // punching are all skipped.
            if (this.sweepPrepActive) {
                // Keep focus updated but don't spam smart jump/punch logic.
                pushFocusSample(targetAimPoint(t));
                Vec3 focus = peekFocus();
                tickSweepPrep(t, focus);
                return;
            }
        }

        // From here on the tick follows the normal path: aim, then either chase or reposition,
        // then the punch check.
        pushFocusSample(targetAimPoint(t));
        Vec3 focus = peekFocus();
        if (focus != null) updateAimAndSyncBody(focus, hasLOS);

        double d2 = this.saxton.distanceToSqr(t);
        // Outside punch range, any active reposition is dropped so it cannot resume later with an
        // old goal.
        if (d2 > this.punchRange * this.punchRange) {
            this.repositionActive = false;
            this.repositionTicks = 0;
            this.repositionRepathCd = 0;
            this.repositionGoal = null;
            if (this.directLockTicks > 0) this.directLockTicks--;

            // The straight-line check runs once every seven ticks, because the counter is set to 6
            // and counted down to 0 first. Setting the counter to 0 elsewhere forces a check on
            // the next tick.
            if (this.directCheckCd > 0) this.directCheckCd--;
            else {
                this.directCheckCd = 6;
                boolean canDirect = canDirectChaseTo(t.position());
                if (canDirect) { this.directMode = true; this.directLockTicks = 0; }
                else if (this.directLockTicks <= 0) { this.directMode = false; }
            }

            PathNavigation nav = this.saxton.getNavigation();
            if (this.directMode) {
                // Navigation is stopped so that its path does not override the wanted position set
                // directly on the move control.
                nav.stop();
                Vec3 desired = t.position();
                this.saxton.getMoveControl().setWantedPosition(desired.x, desired.y, desired.z, this.speed);
                this.navGoal = null;
                this.navGoalRepathCd = 0;
            } else {
                Vec3 desired = pickPathChaseGoal(t);
                // Smooths the path goal. For example, with an old goal (0,64,0), a new goal
                // (10,64,0) and a factor of 0.45, the result is (4.5,64,0). The clamp keeps the
                // factor between 0.05 and 0.95.
                this.navGoal = (this.navGoal == null) ? desired : this.navGoal.lerp(desired, Mth.clamp(this.navGoalLerp, 0.05f, 0.95f));
                moveNavToGoal(this.navGoal, this.speed);
            }
            // Stuck recovery only runs while chasing.
            tickStuckRecovery(t);
        } else {
            this.directMode = false;
            this.navGoal = null;
            this.navGoalRepathCd = 0;
            // When no reposition is driving movement, any leftover path is stopped so the mob
            // holds its ground while punching.
            if (!tickCloseReposition(t)) {
                PathNavigation nav = this.saxton.getNavigation();
                if (!nav.isDone()) nav.stop();
            }
        }

        // Punch only when the target's hitbox is within reach (horizontal and vertical)
        AABB tbb = t.getBoundingBox();
        // Reach is measured to the nearest horizontal point of the target's box and from the eyes
        // to the box vertically. For example, eyes at 66 and a box spanning 64 to 65.8 give dy =
        // 0.2.
        double dy = verticalDistToAabb(this.saxton.getEyeY(), tbb);
        double dx = Mth.clamp(this.saxton.getX(), tbb.minX, tbb.maxX) - this.saxton.getX();
        double dz = Mth.clamp(this.saxton.getZ(), tbb.minZ, tbb.maxZ) - this.saxton.getZ();
        double horiz2 = dx * dx + dz * dz;
        if (horiz2 <= (this.punchRange * this.punchRange) && dy <= PUNCH_MAX_DY) {
            if (this.saxton.isPunchLockedAfterSweep()) return;
            // The angle-gated basic punch is tried first. If a sweep is active afterwards, no
            // further punch is tried.
            if (focus != null) {
                float aimYaw = yawToPos(focus);
                float diff = Math.abs(Mth.degreesDifference(this.saxton.getYRot(), aimYaw));
                if (diff <= this.startPunchMaxAngleDeg) this.saxton.tryStartBasicPunch(t, focus);
                if (this.saxton.isSweepingActive()) return;
            }
            // This attempt runs whatever the angle: the special punch when ready, otherwise the
            // basic one.
            if (this.saxton.isSaxtonPunchReady()) this.saxton.tryStartSaxtonPunch(t, focus);
            else this.saxton.tryStartBasicPunch(t, focus);
        }
    }

    /**
     * Picks a retreat point 4 to 5 blocks directly away from the target on the horizontal plane.
     * If the mob stands on the target, it uses a random direction instead. Direct mode is turned
     * off and the chase goal is cleared.
     */
    private void beginSweepPrep(LivingEntity target) {
        this.sweepPrepActive = true;
        this.sweepPrepTicks = SWEEP_RETREAT_MAX_TICKS;

        this.directMode = false;
        this.directLockTicks = Math.max(this.directLockTicks, SWEEP_RETREAT_MAX_TICKS);
        this.navGoal = null;
        this.navGoalRepathCd = 0;

        Vec3 me = this.saxton.position();
        Vec3 away = me.subtract(target.position());
        away = new Vec3(away.x, 0.0, away.z);
        if (away.lengthSqr() < 1.0e-6) {
            double a = this.saxton.getRandom().nextDouble() * (Math.PI * 2.0);
            away = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        } else {
            away = away.normalize();
        }
        double dist = Mth.lerp(this.saxton.getRandom().nextFloat(), (float) SWEEP_RETREAT_MIN_DIST, (float) SWEEP_RETREAT_MAX_DIST);
        this.sweepPrepGoal = me.add(away.scale(dist));
    }

    /**
     * Runs one tick of the retreat. It aims, asks navigation for the retreat point every tick, and
     * starts the charge once the mob is within 0.85 blocks of it or the 10 ticks run out. If the
     * mob leaves the ground, it charges immediately.
     */
    private void tickSweepPrep(LivingEntity target, @Nullable Vec3 focus) {
        if (!this.sweepPrepActive) return;

        // If we got lifted up mid-prep, don't continue waiting.
        if (!this.saxton.onGround()) {
            this.sweepPrepActive = false;
            this.sweepPrepTicks = 0;
            Vec3 fp = focus != null ? focus : target.getEyePosition();
            this.saxton.tryStartSweepingCharge(target, fp);
            return;
        }

        Vec3 fp = focus != null ? focus : target.getEyePosition();
        updateAimAndSyncBody(fp, this.saxton.hasLineOfSight(target));

        // Move toward the retreat goal.
        if (this.sweepPrepGoal != null) {
            this.saxton.getNavigation().moveTo(this.sweepPrepGoal.x, this.sweepPrepGoal.y, this.sweepPrepGoal.z, this.speed);
        }

        boolean reached = false;
        if (this.sweepPrepGoal != null) {
            reached = this.saxton.position().distanceToSqr(this.sweepPrepGoal) <= 0.85 * 0.85;
        }

        // The counter starts at 10, so the charge begins on the tenth prep tick at the latest. A
        // null goal can only end the retreat this way.
        this.sweepPrepTicks--;
        if (reached || this.sweepPrepTicks <= 0) {
            this.sweepPrepActive = false;
            this.sweepPrepTicks = 0;
            this.saxton.tryStartSweepingCharge(target, fp);
        }
    }

    private void pushFocusSample(Vec3 eyePos) {
        this.lookBuffer.addLast(eyePos);
        // A cap below 1 is raised to 1, so the buffer always keeps at least the newest sample.
        int max = Math.max(1, this.focusDelayTicks);
        while (this.lookBuffer.size() > max) this.lookBuffer.removeFirst();
    }

    @Nullable
    private Vec3 peekFocus() { return this.lookBuffer.peekFirst(); }

    /**
     * Turns the body toward the focus by at most stepYaw degrees per tick. atan2(z, x) minus 90
     * follows the yaw convention in which 0 faces +Z; for example, a focus straight ahead on +Z
     * gives atan2(1, 0) = 90, so the yaw is 0.
     */
    private void updateAimAndSyncBody(Vec3 focusPos, boolean hasLOS) {
        Vec3 from = this.saxton.getEyePosition();
        Vec3 d = focusPos.subtract(from);
        float aimYaw = (float) (Mth.atan2(d.z, d.x) * (180.0/Math.PI)) - 90.0f;
        float stepYaw = hasLOS ? this.yawStepFast : this.yawStepSlow;
        float curYaw = this.saxton.getYRot();
        float newYaw = Mth.approachDegrees(curYaw, aimYaw, stepYaw);

        this.saxton.setYRot(newYaw);
        this.saxton.yBodyRot = newYaw;
        this.saxton.yHeadRot = newYaw;
        // Copying the new values into the previous-tick fields removes interpolation between the
        // old and new rotation on this tick.
        this.saxton.yBodyRotO = this.saxton.yBodyRot;
        this.saxton.yHeadRotO = this.saxton.yHeadRot;

        // A yaw speed of 0 with a pitch limit of 360 lets the look control tilt the head freely
        // while the yaw set above stays in place.
        this.saxton.getLookControl().setLookAt(focusPos.x, focusPos.y, focusPos.z, 0.0f, 360.0f);
    }

    /**
     * Measures from the feet rather than the eyes and wraps the result to -180 to 180 for the
     * angle comparison in tick.
     */
    private float yawToPos(Vec3 pos) {
        double dx = pos.x - this.saxton.getX();
        double dz = pos.z - this.saxton.getZ();
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0/Math.PI)) - 90.0f;
        return Mth.wrapDegrees(yaw);
    }

    /**
     * Returns a uniform value from 0 to max inclusive, or 0 when max is not positive.
     */
    private int randOffset(int max) { return max > 0 ? this.saxton.getRandom().nextInt(max + 1) : 0; }

    /**
     * Limits how often moveTo is called. While the cooldown runs it only counts down, and each
     * call sets a new 4 to 7 tick wait.
     */
    private void moveNavToGoal(Vec3 goal, double speedMod) {
        PathNavigation nav = this.saxton.getNavigation();
        if (nav == null) return;
        if (this.navGoalRepathCd > 0) { this.navGoalRepathCd--; return; }
        nav.moveTo(goal.x, goal.y, goal.z, speedMod);
        this.navGoalRepathCd = this.navGoalIntervalMin + randOffset(this.navGoalIntervalMax - this.navGoalIntervalMin);
    }

    /**
     * Looks 3 nodes past the path's next node, clamped to the last node. For example, next 2 and
     * count 4 give index 3. If a straight line to that node is clear, it is used. Otherwise the
     * path's next entity position is used, falling back to the target's feet.
     */
    private Vec3 pickPathChaseGoal(LivingEntity target) {
        PathNavigation nav = this.saxton.getNavigation();
        Path path = (nav != null) ? nav.getPath() : null;
        if (path == null) return target.position();

        int count = path.getNodeCount();
        if (count <= 0) return target.position();

        int next = path.getNextNodeIndex();
        if (next < 0) next = 0;
        if (next >= count) {
            Node last = path.getNode(count - 1);
            return new Vec3(last.x + 0.5, last.y, last.z + 0.5);
        }
        int lookAhead = 3;
        int idx = next + lookAhead;
        if (idx >= count) idx = count - 1;
        Node n = path.getNode(idx);
        Vec3 p = new Vec3(n.x + 0.5, n.y, n.z + 0.5);
        if (canDirectChaseTo(p)) return p;
        Vec3 nextPos = path.getNextEntityPos(this.saxton);
        return nextPos != null ? nextPos : target.position();
    }

    /**
     * Only rises are limited, so lower destinations pass the height test. The mob's box is moved
     * to each of directSamples points along the horizontal line at its current height. A point
     * passes if the box fits there or about one block higher. For example, a length of 9 with 9
     * samples probes every 1 block.
     */
    private boolean canDirectChaseTo(Vec3 dest) {
        Vec3 start = this.saxton.position();
        double dy = dest.y - start.y;
        if (dy > this.directMaxDy) return false;
        double dx = dest.x - start.x;
        double dz = dest.z - start.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0e-4) return true;
        double step = len / this.directSamples;
        double inv = 1.0 / len;
        double sx = dx * inv;
        double sz = dz * inv;
        AABB bb0 = this.saxton.getBoundingBox();
        double baseY = start.y;
        double stepUp = 1.01; // ~1 block step-up
        for (int i = 1; i <= this.directSamples; i++) {
            double dist = step * i;
            double px = start.x + sx * dist;
            double pz = start.z + sz * dist;
            double py = baseY;
            AABB moved = bb0.move(px - this.saxton.getX(), py - this.saxton.getY(), pz - this.saxton.getZ());
            if (this.saxton.level().noCollision(this.saxton, moved)) continue;
            AABB stepped = bb0.move(px - this.saxton.getX(), (py + stepUp) - this.saxton.getY(), pz - this.saxton.getZ());
            if (this.saxton.level().noCollision(this.saxton, stepped)) continue;
            return false;
        }
        return true;
    }

    /**
     * Hitting a wall while in direct mode switches to pathing toward the target, with a lock of 20
     * ticks. Otherwise, at exactly 5 still ticks the mob leaves direct mode, gets a lock of 40 and
     * repaths. At 10 still ticks it repaths again and the count restarts.
     */
    private void tickStuckRecovery(LivingEntity target) {
        PathNavigation nav = this.saxton.getNavigation();
        if (this.directMode && this.saxton.horizontalCollision) {
            this.directMode = false;
            this.directLockTicks = 20;
            this.navGoal = null;
            this.navGoalRepathCd = 0;
            if (nav != null) { nav.stop(); nav.moveTo(target, this.speed); }
            this.stuckTicks = 0;
            this.lastPos = this.saxton.position();
            return;
        }

        Vec3 cur = this.saxton.position();
        // The first call only records the position, because there is nothing yet to compare
        // against.
        if (this.lastPos == null) { this.lastPos = cur; this.stuckTicks = 0; return; }
        double moved2 = cur.subtract(this.lastPos).lengthSqr();
        this.lastPos = cur;

        if (moved2 < STUCK_EPS_SQR) this.stuckTicks++;
        else this.stuckTicks = 0;

        if (this.stuckTicks == STUCK_SOFT_TICKS) {
            this.directMode = false;
            this.directLockTicks = 40;
            this.directCheckCd = 0;    // check again next tick
            this.navGoal = null;
            this.navGoalRepathCd = 0;
            if (nav != null) { nav.stop(); nav.moveTo(target, this.speed); }
        } else if (this.stuckTicks >= STUCK_HARD_TICKS) {
            if (nav != null) { nav.stop(); nav.moveTo(target, this.speed); }
            this.stuckTicks = 0;
            this.directCheckCd = 0; // reset checks
        }
    }

    private static Vec3 closestPointOnAabb(Vec3 from, AABB box) {
        double x = Mth.clamp(from.x, box.minX, box.maxX);
        double y = Mth.clamp(from.y, box.minY, box.maxY);
        double z = Mth.clamp(from.z, box.minZ, box.maxZ);
        return new Vec3(x, y, z);
    }

    private static double verticalDistToAabb(double y, AABB box) {
        if (y < box.minY) return box.minY - y;
        if (y > box.maxY) return y - box.maxY;
        return 0.0;
    }

    /**
     * Aims at the point of the target's box nearest the mob's eyes. If the eyes are inside the
     * box, it uses the box centre so that the aim direction is never zero.
     */
    private Vec3 targetAimPoint(LivingEntity target) {
        AABB bb = target.getBoundingBox();
        Vec3 from = this.saxton.getEyePosition();
        Vec3 p = closestPointOnAabb(from, bb);
        if (from.distanceToSqr(p) < 1.0e-6) p = bb.getCenter();
        return p;
    }

    /**
     * Returns true while a reposition is driving movement this tick. It cancels when the mob is
     * airborne or outside the trigger range. For example, a punchRange of 3 gives max(3.75, 4.5) =
     * 4.5. Each move lasts 4 to 8 ticks and ends at timeout or within 1 block of the goal,
     * followed by a 12 to 24 tick cooldown.
     */
    private boolean tickCloseReposition(LivingEntity target) {
        if (!this.saxton.onGround()) {
            this.repositionActive = false;
            this.repositionTicks = 0;
            this.repositionRepathCd = 0;
            this.repositionGoal = null;
            return false;
        }

        double triggerRange = Math.max(this.punchRange + 0.75, this.repositionTriggerRange);
        double d2 = this.saxton.distanceToSqr(target);
        if (d2 > triggerRange * triggerRange) {
            this.repositionActive = false;
            this.repositionTicks = 0;
            this.repositionRepathCd = 0;
            this.repositionGoal = null;
            return false;
        }

        if (!this.repositionActive) {
            if (this.repositionCooldownTicks > 0) return false;
            // There is an 18% chance per eligible tick to start a move. A miss waits 4 to 10
            // ticks, and failing to find a spot waits 6 to 13 ticks.
            if (this.saxton.getRandom().nextFloat() >= 0.18f) {
                this.repositionCooldownTicks = 4 + this.saxton.getRandom().nextInt(7);
                return false;
            }
            if (!beginCloseReposition(target)) {
                this.repositionCooldownTicks = 6 + this.saxton.getRandom().nextInt(8);
                return false;
            }
        }

        if (this.repositionGoal == null) {
            this.repositionActive = false;
            this.repositionTicks = 0;
            return false;
        }

        if (this.repositionTicks > 0) this.repositionTicks--;
        if (this.repositionTicks <= 0 || this.saxton.position().distanceToSqr(this.repositionGoal) <= 1.0) {
            this.repositionActive = false;
            this.repositionGoal = null;
            this.repositionRepathCd = 0;
            this.repositionCooldownTicks = this.repositionCooldownMin + randOffset(this.repositionCooldownMax - this.repositionCooldownMin);
            return false;
        }

        if (this.repositionRepathCd > 0) {
            this.repositionRepathCd--;
            return true;
        }

        // The goal is re-sent to navigation every 2 or 3 ticks, because the repath counter of 1 or
        // 2 is counted down first.
        this.saxton.getNavigation().moveTo(this.repositionGoal.x, this.repositionGoal.y, this.repositionGoal.z, this.speed);
        this.repositionRepathCd = this.repositionRepathMin + randOffset(this.repositionRepathMax - this.repositionRepathMin);
        return true;
    }

    /**
     * Picks one of three equally likely moves: 2 to 3.6 blocks straight away from the target, or
     * 2.6 to 4.2 blocks to either side. The result is snapped to a nearby standable block.
     * Crossing the away vector (x,0,z) with up gives (-z,0,x), which is the horizontal
     * perpendicular used for the sideways moves.
     */
    private boolean beginCloseReposition(LivingEntity target) {
        Vec3 me = this.saxton.position();
        Vec3 toMe = me.subtract(target.position());
        Vec3 flatAway = new Vec3(toMe.x, 0.0, toMe.z);
        if (flatAway.lengthSqr() < 1.0e-6) {
            double a = this.saxton.getRandom().nextDouble() * (Math.PI * 2.0);
            flatAway = new Vec3(Math.cos(a), 0.0, Math.sin(a));
        } else {
            flatAway = flatAway.normalize();
        }
        Vec3 right = flatAway.cross(new Vec3(0.0, 1.0, 0.0));
        if (right.lengthSqr() < 1.0e-6) right = new Vec3(1.0, 0.0, 0.0);
        else right = right.normalize();

        int mode = this.saxton.getRandom().nextInt(3); // 0 back, 1 and 2 strafe to either side
        double back = Mth.lerp(this.saxton.getRandom().nextDouble(), this.repositionBackMin, this.repositionBackMax);
        double strafe = Mth.lerp(this.saxton.getRandom().nextDouble(), this.repositionStrafeMin, this.repositionStrafeMax);

        Vec3 goal;
        if (mode == 0) {
            goal = me.add(flatAway.scale(back));
        } else if (mode == 1) {
            goal = me.add(right.scale(strafe));
        } else {
            goal = me.add(right.scale(-strafe));
        }

        Vec3 stand = findNearbyStandable(goal);
        if (stand == null) return false;

        this.repositionActive = true;
        this.repositionGoal = stand;
        this.repositionTicks = this.repositionDurationMin + randOffset(this.repositionDurationMax - this.repositionDurationMin);
        this.repositionRepathCd = 0;
        return true;
    }

    /**
     * Checks the centre column first, then the surrounding 3x3 columns. Each column is scanned
     * from 2 below to 2 above, and the first match returns its bottom centre.
     */
    @Nullable
    private Vec3 findNearbyStandable(Vec3 center) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int baseX = Mth.floor(center.x);
        int baseY = Mth.floor(center.y);
        int baseZ = Mth.floor(center.z);
        for (int r = 0; r <= 1; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        pos.set(baseX + dx, baseY + dy, baseZ + dz);
                        if (isStandableBlockPos(pos)) return Vec3.atBottomCenterOf(pos);
                    }
                }
            }
        }
        return null;
    }

    /**
     * A spot is standable when the feet and head blocks are replaceable and the block below is
     * solid. The mob's full bounding box at that spot must also be free of collisions.
     */
    private boolean isStandableBlockPos(BlockPos pos) {
        BlockState feet = this.saxton.level().getBlockState(pos);
        BlockState head = this.saxton.level().getBlockState(pos.above());
        BlockState below = this.saxton.level().getBlockState(pos.below());
        if (!feet.canBeReplaced()) return false;
        if (!head.canBeReplaced()) return false;
        if (below.isAir()) return false;
        if (!below.blocksMotion()) return false;
        AABB box = this.saxton.getType().getDimensions().makeBoundingBox(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return this.saxton.level().noCollision(this.saxton, box);
    }
}
