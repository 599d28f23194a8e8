/*
 * Makes the mob perform one scripted rocket jump toward or around its target: it faces the jump
 * direction while looking steeply down, then in a single tick launches itself and fires a rocket
 * at its feet. canUse checks weapon, ammo, ground, cooldown, headroom, distance band and
 * clearance. As a side effect it records whether the near band matched, which start reads to pick
 * the jump direction. The goal moves from phase 1 (align, alignTicks long) to phase 2 (jump and
 * shoot) to phase 3, where canContinueToUse turns false and stop resets to phase 0, while pathing
 * toward the spot under the target continues during alignment.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SoldierLike;

import java.util.EnumSet;

import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public class RocketJumpGoal<T extends MercEntity & SoldierLike> extends Goal {
    private final T merc;

    /**
     * The primary clip must hold at least this many rounds to start, although the jump spends only
     * one.
     */
    private int minClipForRJ = 3;
    private int cooldownTicks = 200;
    private int alignTicks = 2;
    private float lookDownPitchDeg = 78.0f;
    private double baseJumpY = 0.60;
    private double horizBoost = 5.2;
    /**
     * Passed to the mob's rocket-jump assist when the jump fires; setAssist clamps gravityScale to
     * 0.30..1.00 and descendCap to 0..1.
     */
    private int assistTicks = 50;
    private double gravityScale = 0.70;
    private double descendCap = 0.60;
    private double navSpeedDuringRJ = 1.05;
    private int navRepathMin = 6;
    private int navRepathMax = 12;

    /**
     * Counts down once per repathUnderTargetIfDue call rather than per tick, and stop does not
     * reset it, so a new activation may skip its first repath.
     */
    private int navRepathCd = 0;

    /**
     * 0 idle, 1 aligning, 2 jump pending, 3 finished; only 1 and 2 keep the goal running.
     */
    private int phase = 0;
    private int phaseTicks = 0;
    private boolean fired = false;

    /**
     * Unit horizontal jump direction fixed in start; it sets the facing yaw while aligning and
     * thereby the yaw the rocket is aimed along.
     */
    private Vec3 cachedTargetDirFlat = Vec3.ZERO;

    /**
     * Distances in blocks; the mob may start from either band, and when the bands overlap the near
     * band wins because useNearWindow is taken from it.
     */
    private double winFarMin = 26.0;
    private double winFarMax = 32.0;
    private double winNearMin = 8.0;
    private double winNearMax = 14.0;
    private boolean useHorizontalDistance = true;
    private enum JumpDir { FORWARD, BACK, LEFT, RIGHT }
    private JumpDir chosenDir = JumpDir.FORWARD;
    /**
     * Written by isInAnyRJWindow during canUse and read by start, so start relies on canUse having
     * just run.
     */
    private boolean useNearWindow = false;

    public RocketJumpGoal(T merc) {
        this.merc = merc;
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK, Flag.JUMP));
    }
    /**
     * Setters return this for chaining and clamp their input, e.g. setLookDownPitchDeg(100) stores
     * 89.5.
     */
    public RocketJumpGoal<T> setMinClipForRJ(int n) { this.minClipForRJ = Math.max(1, n); return this; }
    public RocketJumpGoal<T> setCooldownTicks(int t) { this.cooldownTicks = Math.max(0, t); return this; }
    public RocketJumpGoal<T> setAlignTicks(int t) { this.alignTicks = Math.max(1, t); return this; }
    public RocketJumpGoal<T> setLookDownPitchDeg(float d) { this.lookDownPitchDeg = Mth.clamp(d, 45f, 89.5f); return this; }
    public RocketJumpGoal<T> setBaseJumpY(double v) { this.baseJumpY = Math.max(0.0, v); return this; }
    public RocketJumpGoal<T> setHorizBoost(double v) { this.horizBoost = Math.max(0.0, v); return this; }
    public RocketJumpGoal<T> setAssist(int ticks, double g, double cap) {
        this.assistTicks = Math.max(0, ticks);
        this.gravityScale = Mth.clamp(g, 0.30, 1.00);
        this.descendCap = Mth.clamp(cap, 0.00, 1.00);
        return this;
    }
    public RocketJumpGoal<T> setDistanceWindows(double nearMin, double nearMax, double farMin, double farMax, boolean horizontal) {
        // Reversed bounds are swapped, so (14, 8) becomes the band 8..14.
        this.winNearMin = Math.min(nearMin, nearMax); this.winNearMax = Math.max(nearMin, nearMax);
        this.winFarMin  = Math.min(farMin,  farMax ); this.winFarMax  = Math.max(farMin,  farMax );
        this.useHorizontalDistance = horizontal;
        return this;
    }
    @Override
    public boolean canUse() {
        LivingEntity tgt = merc.getTarget();
        if (tgt == null || !merc.isValidCombatTarget(tgt)) return false;
        if (merc.isSpecialToggleOn()) return false;
        if (merc.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) return false;
        if (merc.fireType(MercEntity.WeaponSlot.PRIMARY) != MercEntity.FireType.PROJECTILE) return false;
        if (merc.getClipAmmo(MercEntity.WeaponSlot.PRIMARY) < minClipForRJ) return false;
        if (merc.getOrderMode() == MercEntity.OrderMode.HOLD) return false;
        if (!merc.onGround() || merc.isInWaterOrBubble()) return false;
        if (((SoldierLike) merc).isRocketJumpOnCooldown() || ((SoldierLike) merc).isRocketJumpAssistActive()) return false;
        // Requires 2.5 blocks of open space above mid-body before leaving the ground.
        if (!hasHeadroom(2.5)) return false;
        if (!isInAnyRJWindow(tgt)) return false;
        Vec3 fwdToTarget = flatToTargetOrDefault();
        // Near the target, one clear direction out of the four suffices, since start may jump in
        // any of them; at far range only the line toward the target is tested.
        if (useNearWindow) {
            Vec3 dirF = dirFlatFromTarget(JumpDir.FORWARD, fwdToTarget);
            Vec3 dirB = dirFlatFromTarget(JumpDir.BACK,    fwdToTarget);
            Vec3 dirL = dirFlatFromTarget(JumpDir.LEFT,    fwdToTarget);
            Vec3 dirR = dirFlatFromTarget(JumpDir.RIGHT,   fwdToTarget);
            boolean ok = hasClearanceTowards(dirF, 2.0)
                    || hasClearanceTowards(dirB, 2.0)
                    || hasClearanceTowards(dirL, 2.0)
                    || hasClearanceTowards(dirR, 2.0);
            return ok;
        } else {
            return hasClearanceTowards(fwdToTarget, 2.0);
        }
    }

    @Override
    public boolean canContinueToUse() {
        return phase != 0 && phase != 3;
    }

    @Override
    public void start() {
        phase = 1;
        phaseTicks = alignTicks;
        fired = false;

        Vec3 fwdToTarget = flatToTargetOrDefault();
        if (useNearWindow) {
            chosenDir = pickJumpDirNear(merc.getRandom());
        } else {
            chosenDir = JumpDir.FORWARD;
        }
        Vec3 flat = dirFlatFromTarget(chosenDir, fwdToTarget);
        // Falls back to +X if the chosen direction is near zero, so the yaw and boost below always
        // get a unit vector.
        cachedTargetDirFlat = (flat.lengthSqr() < 1.0e-6) ? new Vec3(1, 0, 0) : flat.normalize();
        repathUnderTargetIfDue();
    }

    @Override
    public void stop() {
        phase = 0;
        phaseTicks = 0;
        fired = false;
        cachedTargetDirFlat = Vec3.ZERO;
    }

    @Override
    public void tick() {
        if (phase == 1) {
            tickAlign();
        } else if (phase == 2) {
            tickJumpAndShot();
        }
    }

    private boolean isInAnyRJWindow(LivingEntity tgt) {
        double d = useHorizontalDistance ? horizontalDistanceTo(merc, tgt) : merc.distanceTo(tgt);
        boolean inNear = d >= winNearMin && d <= winNearMax;
        boolean inFar  = d >= winFarMin  && d <= winFarMax;
        useNearWindow = inNear;
        return inNear || inFar;
    }


    private void tickAlign() {
        // Yaw, body and head rotation are all set directly on each align tick; a positive pitch
        // tilts the view downward.
        float yaw = yawForFlat(cachedTargetDirFlat);
        merc.setYRot(yaw);
        merc.yBodyRot = yaw;
        merc.yHeadRot = yaw;
        merc.setXRot(Math.abs(lookDownPitchDeg));

        repathUnderTargetIfDue();

        // With alignTicks 2, the second align tick switches to phase 2 and the tick after that
        // jumps.
        if (--phaseTicks <= 0) {
            phase = 2; // it's time to jump
        }
    }

    private void tickJumpAndShot() {
        Vec3 v = merc.getDeltaMovement();
        // Vertical speed is raised to at least 0.42 before baseJumpY is added, so a grounded mob
        // with y -0.08 gets 0.42+0.60 = 1.02; the unit direction times horizBoost adds 5.2
        // horizontally, e.g. direction (1,0,0) yields (5.2, 1.02, 0).
        v = new Vec3(v.x, Math.max(v.y, 0.42) + baseJumpY, v.z)
                .add(cachedTargetDirFlat.scale(horizBoost));
        merc.setDeltaMovement(v);
        // These flags mark the changed velocity for sending to clients, and clearing fallDistance
        // drops any fall counted before the launch.
        merc.hasImpulse = true;
        merc.hurtMarked = true;
        merc.fallDistance = 0.0f;

        // The impulse above is applied even when one of the checks in fireDownwardRocketOnce stops
        // the rocket.
        if (!fired) {
            fireDownwardRocketOnce();
            fired = true;
        }

        ((SoldierLike) merc).beginRocketJumpAssist(assistTicks, gravityScale, descendCap);
        ((SoldierLike) merc).setRocketJumpCooldown(cooldownTicks);

        // Phase 3 ends the goal after this single jump tick.
        phase = 3;
    }


    private static double horizontalDistanceTo(MercEntity me, LivingEntity tgt) {
        double dx = tgt.getX() - me.getX();
        double dz = tgt.getZ() - me.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    private JumpDir pickJumpDirNear(RandomSource rng) {
        // Each of the four directions is equally likely.
        int r = rng.nextInt(4);
        JumpDir dir = switch (r) {
            case 0 -> JumpDir.FORWARD;
            case 1 -> JumpDir.BACK;
            case 2 -> JumpDir.LEFT;
            default -> JumpDir.RIGHT;
        };
        return dir;
    }

    private Vec3 flatToTargetOrDefault() {
        LivingEntity tgt = merc.getTarget();
        if (tgt == null) return new Vec3(1, 0, 0);
        double dx = tgt.getX() - merc.getX();
        double dz = tgt.getZ() - merc.getZ();
        double len2 = dx * dx + dz * dz;
        // A target directly above or below gives a near-zero vector, so +X is used instead of
        // dividing by zero.
        if (len2 < 1.0e-8) return new Vec3(1, 0, 0);
        double inv = 1.0 / Math.sqrt(len2);
        return new Vec3(dx * inv, 0, dz * inv);
    }

    private Vec3 dirFlatFromTarget(JumpDir dir, Vec3 fwdToTarget) {
        Vec3 fwd = fwdToTarget.lengthSqr() < 1.0e-8 ? new Vec3(1, 0, 0) : fwdToTarget.normalize();
        // Example: fwd (0,0,1) gives right (1,0,0), so RIGHT returns (1,0,0) and LEFT (-1,0,0).
        Vec3 right = new Vec3(fwd.z, 0, -fwd.x); // +90° horizontal
        return switch (dir) {
            case FORWARD -> fwd;
            case BACK    -> fwd.scale(-1);
            case LEFT    -> right.scale(-1);
            case RIGHT   -> right;
        };
    }

    private static float yawForFlat(Vec3 flat) {
        // Converts to Minecraft yaw, where 0 faces +Z: flat (0,0,1) gives 90-90 = 0 and (1,0,0)
        // gives -90.
        return (float) (Math.atan2(flat.z, flat.x) * (180.0 / Math.PI)) - 90.0f;
    }

    private boolean hasClearanceTowards(Vec3 flatDir, double forwardLen) {
        Vec3 eye = merc.getEyePosition();
        // Casts from eye height forwardLen blocks out; only block colliders stop the ray, fluids
        // are ignored.
        Vec3 to = eye.add(flatDir.normalize().scale(forwardLen));
        HitResult r = merc.level().clip(
                new ClipContext(eye, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, merc)
        );
        return r.getType() == HitResult.Type.MISS;
    }

    private boolean hasHeadroom(double h) {
        Vec3 from = merc.position().add(0, merc.getBbHeight() * 0.5, 0);
        Vec3 to   = from.add(0, h, 0);
        HitResult r = merc.level().clip(
                new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, merc)
        );
        return r.getType() == HitResult.Type.MISS;
    }

    private void fireDownwardRocketOnce() {
        // Rechecked because slot, fire type or ammo can change during the align ticks between
        // canUse and this shot.
        if (merc.getActiveSlot() != MercEntity.WeaponSlot.PRIMARY) return;
        if (merc.fireType(MercEntity.WeaponSlot.PRIMARY) != MercEntity.FireType.PROJECTILE) return;
        if (merc.getClipAmmo(MercEntity.WeaponSlot.PRIMARY) <= 0) return;
        if (!merc.tryConsumeAmmo(MercEntity.WeaponSlot.PRIMARY, 1)) return;

        float yaw = merc.getYRot();
        float pitch = Math.abs(lookDownPitchDeg); // downward
        double cy = Math.cos(Math.toRadians(yaw)),  sy = Math.sin(Math.toRadians(yaw));
        double cp = Math.cos(Math.toRadians(-pitch)), sp = Math.sin(Math.toRadians(-pitch));
        // Standard Minecraft yaw/pitch to vector; at 78 degrees the vector points about 0.98
        // downward with a 0.21 horizontal part along the facing, which is the jump direction.
        Vec3 dir = new Vec3(-sy * cp, sp, cy * cp).normalize();

        Vec3 start = merc.getMuzzleWorldPos(0.0f);
        // Speed is floored at 0.001 so a zero or negative value still gives a nonzero velocity.
        double speed = Math.max(0.001, merc.projectileSpeed(MercEntity.WeaponSlot.PRIMARY));
        Vec3 vel = dir.scale(speed);

        boolean critFlag = merc.rollCritForShot(MercEntity.WeaponSlot.PRIMARY, merc.getRandom());
        Projectile proj = merc.createProjectile(MercEntity.WeaponSlot.PRIMARY, start, vel, critFlag);
        if (proj == null) return;

        // Owner, position and velocity are set again after createProjectile, before the entity is
        // added to the level.
        proj.setOwner(merc);
        proj.setPos(start.x(), start.y(), start.z());
        proj.setDeltaMovement(vel);
        merc.level().addFreshEntity(proj);

        // Sound, flashes, animation and the weapon's shot and fire-cooldown hooks run only after a
        // successful spawn.
        merc.playFireSoundOnce(MercEntity.WeaponSlot.PRIMARY, critFlag);
        merc.beginArmKickFlash();
        merc.beginShotFlash();
        merc.beginShootAnim();
        merc.onShotFired(MercEntity.WeaponSlot.PRIMARY);
        merc.applyManualFireCooldown(MercEntity.WeaponSlot.PRIMARY);
    }

    private void repathUnderTargetIfDue() {
        if (navRepathCd > 0) { navRepathCd--; return; }
        LivingEntity tgt = merc.getTarget();
        if (tgt == null) return;
        BlockPos ground = tgt.getOnPos();
        // Aims at the centre of the block the target stands on, so the mob keeps closing in while
        // preparing.
        double gx = ground.getX() + 0.5, gy = ground.getY(), gz = ground.getZ() + 0.5;
        merc.getNavigation().moveTo(gx, gy, gz, navSpeedDuringRJ);
        // The next repath waits navRepathMin plus 0..(max-min) calls, 6 to 12 with defaults;
        // max(1, ...) keeps nextInt valid if max is below min.
        navRepathCd = navRepathMin + merc.getRandom().nextInt(Math.max(1, navRepathMax - navRepathMin + 1));
    }
}
