/*
 * Steers a spy toward a point behind its combat target's facing direction, slightly to one side,
 * while turning the spy to keep facing the target. canUse accepts only valid targets that are not
 * yet backstab targets, not attacking the spy, not crowded and not in HOLD mode. Each tick first
 * handles a leash for hired spies, which pulls the spy back toward its owner or order anchor once
 * it strays past a start distance and stops pulling inside a smaller stop distance. After that
 * come direct approaches for large height gaps or distances, and finally the orbit point, which is
 * repathed on a random cooldown.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Simple approach and orbit behavior tuned for Spy backstab positioning.
 */
public class SpyBackstabGoal<T extends AbstractSpyEntity> extends Goal {
    protected final T spy;
    /**
     * Base distance behind the target. It sets how far away the direct approach starts (1.8x), the
     * ±25% jitter and the sideways offset.
     */
    protected final double orbitRadius;
    protected final int repathIntervalMin;
    protected final int repathIntervalMax;
    protected boolean leashEnabled = true;
    protected double leashStartDist = 32.0;
    protected double leashStopDist = 18.0;
    /**
     * True while the spy is being pulled back by the leash. It switches on past leashStartDist and
     * off only inside leashStopDist.
     */
    protected boolean leashReturning = false;
    protected int leashRepathCd = 0;
    protected int leashRepathMin = 10, leashRepathMax = 20;

    @Nullable
    protected LivingEntity target;
    /**
     * +1 or -1, picking which side of the target's back the spy aims for; it is flipped when
     * pathing fails.
     */
    protected int orbitDir;
    protected int repathCooldown;

    public SpyBackstabGoal(T spy, double orbitRadius, int repathIntervalMin, int repathIntervalMax) {
        this.spy = spy;
        this.orbitRadius = orbitRadius;
        // Min is at least 1 and max at least min, so the nextInt bound used for the repath delay
        // is always positive.
        this.repathIntervalMin = Math.max(1, repathIntervalMin);
        this.repathIntervalMax = Math.max(this.repathIntervalMin, repathIntervalMax);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    public SpyBackstabGoal<T> setCombatLeash(boolean enabled, double startDist, double stopDist) {
        this.leashEnabled = enabled;
        this.leashStartDist = Math.max(0.0, startDist);
        // The stop distance is clamped to at most the start distance, so the leash switches on and
        // off at different distances and does not flicker.
        this.leashStopDist = Math.max(0.0, Math.min(stopDist, this.leashStartDist));
        return this;
    }

    @Override
    public boolean canUse() {
        if (spy.isBackstabGoalBlocked()) return false;
        LivingEntity t = spy.getTarget();
        if (t == null) return false;
        if (!spy.isValidCombatTarget(t)) return false;
        // The goal holds off when a player target has recently hurt the spy, when a mob target is
        // already targeting the spy, or when the spy is crowded around its target.
        if (t instanceof Player && spy.hasRecentDamageFromPlayerTarget()) return false;
        if (t instanceof Mob m && m.getTarget() == spy) return false;
        if (spy.isBackstabTarget(t)) return false;
        if (spy.isCrowdedAroundCurrentTargetCached()) return false;
        if (spy.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        double dist = spy.distanceTo(t);
        // A target already within 1.2 blocks does not start the goal.
        return dist >= 1.2;
    }

    @Override
    public boolean canContinueToUse() {
        if (spy.isBackstabGoalBlocked()) return false;
        if (target == null) return false;
        if (!target.isAlive()) return false;
        if (!spy.isValidCombatTarget(target)) return false;
        if (target instanceof Player && spy.hasRecentDamageFromPlayerTarget()) return false;
        if (target instanceof Mob m && m.getTarget() == spy) return false;
        if (spy.isBackstabTarget(target)) return false;
        if (spy.isCrowdedAroundCurrentTargetCached()) return false;
        return true;
    }

    @Override
    public void start() {
        this.target = spy.getTarget();
        // The starting side is chosen at random each time the goal starts.
        this.orbitDir = spy.getRandom().nextBoolean() ? 1 : -1;
        this.repathCooldown = 0;
        this.leashReturning = false;
        this.leashRepathCd = 0;
        spy.setActiveSlot(MercEntity.WeaponSlot.MELEE);
        if (spy.getMoveControl() instanceof FreeAimMoveControl mc) {
            // Free aim is enabled here and disabled again in stop.
            mc.setFreeAim(true);
        }
    }

    @Override
    public void stop() {
        this.target = null;
        this.orbitDir = 0;
        this.repathCooldown = 0;
        this.leashReturning = false;
        this.leashRepathCd = 0;
        spy.getNavigation().stop();
        // An active invisibility watch is ended whenever the goal stops.
        if (spy.isInvisibilityWatchActive()) {
            spy.forceEndInvisibilityWatch();
        }
        if (spy.getMoveControl() instanceof FreeAimMoveControl mc) {
            mc.setFreeAim(false);
        }
    }

    @Override
    public void tick() {
        if (target == null || !target.isAlive()) return;

        Vec3 leashCenter = leashEnabled ? getLeashCenter() : null;
        if (leashEnabled && leashCenter != null) {
            // Squared horizontal distances are compared, so no square root is needed. With the
            // defaults, returning starts past 32 blocks and ends once within 18.
            double d2 = dist2XZ(spy, leashCenter.x, leashCenter.z);
            double start2 = leashStartDist * leashStartDist;
            double stop2 = leashStopDist * leashStopDist;
            if (!leashReturning && d2 > start2) {
                leashReturning = true;
                leashRepathCd = 0;
            } else if (leashReturning && d2 <= stop2) {
                leashReturning = false;
                leashRepathCd = 0;
            }
        } else {
            // With no leash center, for example an unhired spy, any return in progress is
            // cancelled.
            leashReturning = false;
        }

        if (leashReturning) {
            if (leashCenter != null) {
                applyLeashMove(leashCenter);
                keepEyeOnTarget();
                return;
            }
        }

        double dy = spy.getY() - target.getY();
        // If the target is more than a block above or below, the orbit point is skipped because it
        // is built at the spy's own height, and the spy paths straight to the target.
        if (Math.abs(dy) > 1.0) {
            spy.getNavigation().moveTo(target, 1.0);
            keepEyeOnTarget();
            return;
        }

        if (spy.isBackstabTarget(target)) {
            spy.getNavigation().moveTo(target, 1.0);
            keepEyeOnTarget();
            return;
        }

        double dist = spy.distanceTo(target);
        Vec3 tPos = target.position();
        Vec3 sPos = spy.position();

        // Farther than 1.8 orbit radii, the spy closes in directly at a slightly higher speed of
        // 1.1.
        if (dist > orbitRadius * 1.8) {
            spy.getNavigation().moveTo(target, 1.1);
            keepEyeOnTarget();
            return;
        }

        float yawRad = target.getYHeadRot() * ((float) Math.PI / 180f);
        // This turns the target's head yaw into a horizontal facing vector (-sin, cos), whose
        // negation points behind the target.
        double fx = -Mth.sin(yawRad);
        double fz = Mth.cos(yawRad);
        Vec3 forward = new Vec3(fx, 0, fz);
        if (forward.lengthSqr() < 1.0e-6) {
            forward = new Vec3(0, 0, 1);
        }
        Vec3 back = forward.scale(-1);

        double desiredR = orbitRadius;
        // The radius is jittered by up to ±25% and floored at 0.8. For example, an orbit radius of
        // 2 gives a final radius between 1.5 and 2.5.
        double radiusJitter = (orbitRadius * 0.25) * ((spy.getRandom().nextDouble() * 2) - 1);
        double finalR = Math.max(0.8, desiredR + radiusJitter);
        Vec3 baseBack = new Vec3(tPos.x + back.x * finalR, spy.getY(), tPos.z + back.z * finalR);

        // Crossing the back vector with straight up gives the horizontal perpendicular. With
        // radius 2, the goal point sits 0.7 blocks to the side chosen by orbitDir.
        Vec3 tangent = back.cross(new Vec3(0, 1, 0)).normalize();
        double sideOffset = (orbitRadius * 0.35) * orbitDir;
        Vec3 goal = baseBack.add(tangent.scale(sideOffset));

        double distToGoal = goal.distanceTo(sPos);
        // Within 0.25 blocks of the goal point the spy only turns to face the target.
        if (distToGoal < 0.25) {
            keepEyeOnTarget();
            return;
        }

        if (repathCooldown > 0) {
            repathCooldown--;
            keepEyeOnTarget();
            return;
        }

        boolean ok = spy.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.0);
        if (!ok) {
            // A failed path request switches the spy to the other side of the target for the next
            // attempt.
            orbitDir = -orbitDir;
        }

        // The next repath waits a random number of ticks from repathIntervalMin to
        // repathIntervalMax inclusive.
        repathCooldown = repathIntervalMin + spy.getRandom().nextInt(repathIntervalMax - repathIntervalMin + 1);
        keepEyeOnTarget();
    }

    private void keepEyeOnTarget() {
        if (target == null || !target.isAlive()) return;

        Vec3 focus = target.getEyePosition();
        Vec3 from = spy.getEyePosition();
        Vec3 d = focus.subtract(from);
        // atan2 on the horizontal offset minus 90 degrees gives the yaw that faces the target.
        float aimYaw = (float) (Mth.atan2(d.z, d.x) * (180F / Math.PI)) - 90.0F;

        float curYaw = spy.getYRot();
        // The turn is capped at 24 degrees per tick, and body and head are set to the same yaw.
        // The previous-tick copies are set equal to the new values.
        float newYaw = Mth.approachDegrees(curYaw, aimYaw, 24.0F);
        spy.setYRot(newYaw);
        spy.yBodyRot = newYaw;
        spy.yHeadRot = newYaw;
        spy.yBodyRotO = spy.yBodyRot;
        spy.yHeadRotO = spy.yHeadRot;

        // The look control gets 0 as its first rotation limit and 360 as its second, while the yaw
        // has already been set by hand above.
        spy.getLookControl().setLookAt(focus.x, focus.y, focus.z, 0f, 360f);
    }

    @Nullable
    protected Vec3 getLeashCenter() {
        // Only hired spies have a leash. FOLLOW centers it on the living owner, PATROL and HOLD on
        // the center of the anchor block, and every other case has no leash.
        if (!spy.isHired()) return null;
        MercEntity.OrderMode mode = spy.getOrderMode();
        if (mode == MercEntity.OrderMode.FOLLOW) {
            LivingEntity o = spy.getOwner();
            return (o != null && o.isAlive()) ? o.position() : null;
        } else if (mode == MercEntity.OrderMode.PATROL || mode == MercEntity.OrderMode.HOLD) {
            BlockPos a = spy.getOrderAnchorPos();
            if (a == null) return null;
            return Vec3.atCenterOf(a);
        }
        return null;
    }

    protected double dist2XZ(Entity e, double x, double z) {
        double dx = e.getX() - x;
        double dz = e.getZ() - z;
        return dx * dx + dz * dz;
    }

    protected void applyLeashMove(Vec3 leashCenter) {
        // Leash path requests are spaced 10 to 20 ticks apart.
        if (leashRepathCd > 0) {
            leashRepathCd--;
            return;
        }
        // In water the navigation is stopped and the position is fed straight to the move control
        // rather than pathfinding.
        if (spy.isInWaterOrBubble()) {
            spy.getNavigation().stop();
            spy.getMoveControl().setWantedPosition(leashCenter.x, leashCenter.y, leashCenter.z, 1.0);
        } else {
            spy.getNavigation().moveTo(leashCenter.x, leashCenter.y, leashCenter.z, 1.0);
        }
        leashRepathCd = leashRepathMin + spy.getRandom().nextInt(leashRepathMax - leashRepathMin + 1);
    }
}
