package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.LeapUser;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Scout leap: when enemies are nearby and within dodging radius,
 * leap toward (or sideways past) the target, then continue
 * by pathing to a point further along the leap direction.
 *
 * - Skipped while too many targets are ahead; cooldown after each leap sequence.
 * - Grants owner leap invulnerability.
 */
public class ScoutLeapGoal<T extends MercEntity & LeapUser> extends Goal {
    private final T merc;

    private final double triggerDist;
    private final double scanForward;
    private final int maxAheadTargets;
    private final int interJumpTicks;
    private final int cooldownTicks;
    private final double verticalBoost;
    private final double horizontalBoost;

    private int jumpsLeft = 0;
    private int waitTicks = 0;

    private static final int IFRAME_TICKS = 14;
    private int invulnDelayTicks = 0;            // ticks to wait before granting i-frames after leap impulse
    private boolean invulnGrantedForThisLeap = false;

    public ScoutLeapGoal(T merc) {
        this(merc, 6.0, 12.0, 2, 1, 120, 0.50, 0.50);
    }

    public ScoutLeapGoal(T merc, double triggerDist, double scanForward,
                         int maxAheadTargets, int interJumpTicks,
                         int cooldownTicks, double verticalBoost, double horizontalBoost) {
        this.merc = merc;
        this.triggerDist = triggerDist;
        this.scanForward = scanForward;
        // Negative limits are raised to zero, so canUse then refuses to leap whenever any target
        // is ahead.
        this.maxAheadTargets = Math.max(0, maxAheadTargets);
        // At least one tick between leaps, so the second leap never fires in the same tick as the
        // first.
        this.interJumpTicks = Math.max(1, interJumpTicks);
        this.cooldownTicks = Math.max(1, cooldownTicks);
        this.verticalBoost = verticalBoost;
        this.horizontalBoost = horizontalBoost;
        this.setFlags(EnumSet.of(Flag.JUMP));
    }

    @Override
    public boolean canUse() {
        // The cooldown check comes first, so a crowd-blocked attempt below costs no scans until
        // the cooldown expires.
        if (merc.isLeapOnCooldown()) return false;
        LivingEntity t = merc.getTarget();
        if (t == null || !merc.isValidCombatTarget(t)) return false;
        if (merc.distanceTo(t) > triggerDist) return false;
        if (merc.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        if (t instanceof Creeper) return false;

        // The scan follows the current view direction, so it is only as accurate as the facing
        // left by faceTarget.
        int ahead = countAheadTargets(scanForward);
        if (ahead > maxAheadTargets) {
            // If we can't safely leap, impose a cooldown to avoid spamming the crowd check
            merc.setLeapCooldown(cooldownTicks);
            return false;
        }
        return true;
    }

    /**
     * The goal holds while a leap is pending, the gap between leaps is running or the
     * invulnerability delay is counting; once all reach zero it ends and stop applies the cooldown.
     */
    @Override
    public boolean canContinueToUse() {
        return jumpsLeft > 0 || waitTicks > 0 || invulnDelayTicks > 0;
    }

    @Override
    public void start() {
        // Each sequence is exactly two leaps separated by interJumpTicks.
        jumpsLeft = 2;
        waitTicks = 0;
        invulnDelayTicks = 0;
        invulnGrantedForThisLeap = false;
        if (merc.getMoveControl() instanceof FreeAimMoveControl c) {
            c.setFreeAim(true);
        }
    }

    @Override
    public void stop() {
        jumpsLeft = 0;
        waitTicks = 0;
        invulnDelayTicks = 0;
        invulnGrantedForThisLeap = false;
        merc.setLeapCooldown(cooldownTicks);
        if (merc.getMoveControl() instanceof FreeAimMoveControl c) {
            c.setFreeAim(false);
        }
    }

    @Override
    public void tick() {
        LivingEntity t = merc.getTarget();
        if (t == null || !t.isAlive()) {
            // stop() is called directly so the cooldown is applied even though the goal system has
            // not yet ended the goal.
            stop();
            return;
        }
        // Facing is forced every tick, including wait ticks, so the body and head stay locked on
        // the target through the whole sequence.
        faceTarget(t);

        // Grant wind-up invulnerability after a short delay
        if (invulnDelayTicks > 0) {
            invulnDelayTicks--;
            // The flag keeps a single grant per leap even if the delay counter is reset
            // mid-countdown.
            if (invulnDelayTicks == 0 && !invulnGrantedForThisLeap) {
                merc.grantLeapInvulnerability(IFRAME_TICKS);
                invulnGrantedForThisLeap = true;
            }
        }

        // The invulnerability countdown above runs before this early return, so wait ticks do not
        // postpone it.
        if (waitTicks > 0) { waitTicks--; return; }

        if (jumpsLeft > 0) {
            doLeapTowardsAndPast(t);
            jumpsLeft--;
            // After the last leap no wait is set, so canContinueToUse turns false once the
            // invulnerability delay has run out.
            waitTicks = jumpsLeft > 0 ? interJumpTicks : 0;
        }
    }

    private void doLeapTowardsAndPast(LivingEntity target) {
        Vec3 from = merc.position();
        Vec3 to = target.position();
        Vec3 dir = new Vec3(to.x - from.x, 0.0, to.z - from.z);
        // If the target is directly above or below, a fixed +X direction is used so normalize
        // never divides by zero.
        if (dir.lengthSqr() < 1.0e-6) dir = new Vec3(1.0, 0.0, 0.0);
        dir = dir.normalize();

        // Strafe-leap jitter: 25% to one side, 25% to the other, otherwise straight at the target
        Vec3 leapDir = dir;
        double sideRoll = merc.getRandom().nextDouble();
        // The two perpendiculars are the direction rotated 90 degrees each way, which gives the
        // side-step leaps.
        if (sideRoll < 0.25) leapDir = new Vec3(-dir.z, 0.0, dir.x).normalize();
        else if (sideRoll < 0.50) leapDir = new Vec3(dir.z, 0.0, -dir.x).normalize();

        // Delay i-frames by 2 ticks; path 2–6 blocks from the start along the leap direction
        invulnDelayTicks = 2;
        invulnGrantedForThisLeap = false;

        // Example: a target 2 blocks away gives 3.5; 0.3 blocks gives 2.0; anything past 4.5 is
        // capped at 6.0.
        double overshoot = Mth.clamp(merc.distanceTo(target) + 1.50, 2.0, 6.0);

        Vec3 push = leapDir.scale(horizontalBoost);
        Vec3 v = merc.getDeltaMovement();
        // Vertical speed is raised to at least verticalBoost but never lowered, so an existing
        // upward motion is kept.
        merc.setDeltaMovement(v.x + push.x, Math.max(v.y, verticalBoost), v.z + push.z);

        // These flags make the server push the new velocity to clients instead of leaving it to
        // local prediction.
        merc.hasImpulse = true;
        merc.hurtMarked = true;

        merc.getJumpControl().jump();

        // After the impulse, issue a follow-up path destination along the leap direction
        Vec3 ahead = from.add(leapDir.scale(overshoot));
        // The destination is measured from the starting position, not the landing point, at 1.2x
        // speed.
        merc.getNavigation().moveTo(ahead.x, ahead.y, ahead.z, 1.20);
    }

    private void faceTarget(LivingEntity target) {
        Vec3 eye = target.getEyePosition();
        merc.getLookControl().setLookAt(eye.x, eye.y, eye.z, 360.0F, 360.0F);
        // atan2 of dz,dx minus 90 degrees converts to Minecraft yaw, where 0 faces +Z. Example: a
        // target due +X gives 0 - 90 = -90.
        float yaw = (float)(Math.toDegrees(Math.atan2(target.getZ() - merc.getZ(), target.getX() - merc.getX())) - 90.0);
        merc.setYRot(yaw);
        merc.yBodyRot = merc.getYRot();
        merc.yHeadRot = merc.getYRot();
        // The previous-tick rotations are set too so the turn is not interpolated across frames.
        merc.yBodyRotO = merc.yBodyRot;
        merc.yHeadRotO = merc.yHeadRot;
    }

    private int countAheadTargets(double forwardDist) {
        Vec3 start = merc.getEyePosition();
        Vec3 fwd = merc.getViewVector(1.0F).normalize();
        Vec3 end = start.add(fwd.scale(forwardDist));

        // The box spans from the eye to the scan end and is padded by 1.25 sideways and 1.5
        // vertically.
        AABB box = new AABB(start, end).inflate(1.25, 1.5, 1.25);
        List<LivingEntity> list = merc.level().getEntitiesOfClass(
                LivingEntity.class, box,
                e -> e != merc && merc.isValidCombatTarget(e)
        );

        int count = 0;
        for (LivingEntity e : list) {
            Vec3 to = e.getEyePosition().subtract(start).normalize();
            // A dot product above 0.35 keeps only entities within about 70 degrees of the forward
            // direction.
            if (fwd.dot(to) > 0.35) count++;
        }
        return count;
    }
}
