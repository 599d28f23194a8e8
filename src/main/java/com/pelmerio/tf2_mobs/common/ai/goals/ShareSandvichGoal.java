/*
 * Makes a heavy walk to one wounded ally and lob a sandvich projectile at them once within 3
 * blocks. canUse first looks for the nearest wounded same-team medic and otherwise uses the caller
 * that SandvichShareManager has assigned to this heavy. In both cases it claims a lock through the
 * manager, which stop later releases. tick chases the recipient and performs the throw, then marks
 * them served, starts the heavy's sandvich cooldown and sets thrown so canContinueToUse ends the
 * goal. Combat, the special toggle, a full-health recipient or a 10-second pursuit cap also end
 * it.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.SandvichShareManager;
import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.MedicLike;
import com.pelmerio.tf2_mobs.common.world.entity.api.SandvichUser;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Heavy-only sandvich sharing behavior.
 * - Prefers the nearest wounded allied medic: locks them via the manager, walks to them, throws the sandvich,
 *   marks them as served for 180 ticks (9s), enters the sandvich cooldown and switches back to the primary.
 * - Otherwise walks to the caller assigned by the manager and does the same.
 */
public class ShareSandvichGoal<T extends AbstractHeavyEntity & SandvichUser> extends Goal {
    private final T heavy;
    /**
     * The ally being served, set only by canUse after a successful lock and cleared in stop.
     */
    private LivingEntity caller;
    /**
     * True once SandvichShareManager.tryLock has succeeded, so stop knows it must release the
     * lock.
     */
    private boolean locked = false;
    /**
     * Set by tick once the throw is done or must be abandoned; canContinueToUse then returns
     * false, which routes through stop.
     */
    private boolean thrown = false;
    private int pursuitTicksLeft = 0; // hard cap while pursuing a caller

    public ShareSandvichGoal(T heavy) {
        this.heavy = heavy;
        // MOVE and LOOK keep other goals that need movement or looking from running alongside this
        // one.
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!heavy.isAlive()) return false;
        if (heavy.getSecondaryWeapon() != AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH) return false;
        if (heavy.getTarget() != null) return false; // prioritize general combat
        if (heavy.isSandvichOnCooldown()) return false;
        if (heavy.isShareIgnoreActive()) return false;
        // Respect special toggle
        if (heavy.isSpecialToggleOn()) return false;

        // Prefer: nearest wounded allied medic
        LivingEntity med = findNearestWoundedAlliedMedic(24.0);
        // If a wounded medic is found but its lock fails, the goal gives up for this check and
        // does not fall back to the assigned caller.
        if (med != null) {
            if (!SandvichShareManager.tryLock(heavy, med)) {
                return false;
            }
            caller = med;
            locked = true;
            return true;
        }

        // Otherwise: follow the caller assigned by the manager
        LivingEntity c = SandvichShareManager.getAssignedCaller(heavy);
        if (c != null && c.isAlive()) {
            // An assignment pointing at ourselves is ignored
            if (c.getId() == heavy.getId()) return false;
            // A caller already at full health has its assignment cleared, so it is not offered
            // again.
            if (c.getHealth() >= c.getMaxHealth()) { SandvichShareManager.clear(heavy, c); return false; }
            if (!SandvichShareManager.tryLock(heavy, c)) return false;
            caller = c;
            locked = true;
            return true;
        }
        return false;
    }

    @Override
    public boolean canContinueToUse() {
        if (!locked) return false;
        if (thrown) return false;
        if (heavy.getTarget() != null) return false; // defer to combat
        if (caller != null && caller.isAlive()) {
            if (heavy.isSandvichOnCooldown()) return false;
            // pursuitTicksLeft is set to 200 by start and decremented by tick, so the chase lasts
            // at most about 10 seconds.
            if (pursuitTicksLeft <= 0) return false;
            if (caller.getHealth() >= caller.getMaxHealth()) return false;
            if (heavy.isSpecialToggleOn()) return false; // honor toggle
            return true;
        }
        return false;
    }

    @Override
    public void start() {
        thrown = false;
        pursuitTicksLeft = 20 * 10; // 10s max pursue
        heavy.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);

        // Free aim is switched off so the heavy can face the recipient while walking.
        if (heavy.getMoveControl() instanceof FreeAimMoveControl mc) {
            mc.setFreeAim(false);
        }
        heavy.getNavigation().moveTo(caller, 1.0D);
    }

    @Override
    public void stop() {
        if (heavy.getMoveControl() instanceof FreeAimMoveControl mc) {
            mc.setFreeAim(false);
        }
        heavy.getNavigation().stop();
        // Releases the manager lock on every exit path: a completed throw, combat, timeout or
        // interruption.
        if (locked && caller != null) {
            SandvichShareManager.clear(heavy, caller);
        }
        caller = null;
        locked = false;
    }

    @Override
    public void tick() {
        if (pursuitTicksLeft > 0) pursuitTicksLeft--;
        // With no recipient, or once a target appears, thrown is set so the goal ends on the next
        // continue check.
        if (caller == null) { thrown = true; return; }
        if (heavy.getTarget() != null) { thrown = true; return; } // abort if combat resumes

        // Hold the sandvich while approaching/throwing
        heavy.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);

        double d = heavy.distanceTo(caller);

        // Beyond 3 blocks the heavy keeps chasing and throws nothing yet.
        if (d > 3.0D) {
            // A new path is requested only when the current one is finished or missing, instead of
            // repathing every tick.
            if (heavy.getNavigation().isDone() || heavy.getNavigation().getPath() == null) {
                heavy.getNavigation().moveTo(caller, 1.0D);
            }
            heavy.getLookControl().setLookAt(caller, 360.0F, 360.0F);
            return;
        }

        // Close enough: throw and mark recipient window + enter global cooldown
        heavy.getNavigation().stop();
        throwSandvichAt(caller);

        // The recipient is marked served for 180 ticks, the lock is dropped, and the heavy enters
        // a 600-tick cooldown that canUse checks.
        SandvichShareManager.markServed(caller, 20 * 9);
        SandvichShareManager.clear(heavy, caller); // unlock
        heavy.setSandvichCooldown(20 * 30); // 30s global cooldown
        heavy.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
        thrown = true;
    }

    @Nullable
    private LivingEntity findNearestWoundedAlliedMedic(double radius) {
        // The search box is the heavy's bounding box grown by the radius on every axis, so it can
        // reach farther than 24 blocks toward its corners.
        List<LivingEntity> list = heavy.level().getEntitiesOfClass(
                LivingEntity.class,
                heavy.getBoundingBox().inflate(radius),
                e -> e != null && e.isAlive() && e instanceof MercEntity me && (me instanceof MedicLike)
                        && me.getTF2Team() == heavy.getTF2Team()
                        && me.getHealth() < me.getMaxHealth()
        );
        if (list.isEmpty()) return null;
        LivingEntity best = null; double bestD2 = Double.MAX_VALUE;
        for (LivingEntity le : list) {
            double d2 = heavy.distanceToSqr(le);
            // Because the comparison is strict, the first medic in the list wins when two are
            // equally close.
            if (d2 < bestD2) { bestD2 = d2; best = le; }
        }
        return best;
    }

    private void throwSandvichAt(LivingEntity target) {
        // The projectile is spawned only on the server side.
        if (heavy.level().isClientSide) return;

        EntityType<SandvichEntity> type = ModEntities.SANDVICH.get();
        SandvichEntity s = type.create(heavy.level());
        if (s == null) return;
        // The projectile starts 0.2 below the heavy's eye height and takes the heavy's rotation.
        s.moveTo(heavy.getX(), heavy.getEyeY() - 0.2D, heavy.getZ(), heavy.getYRot(), heavy.getXRot());
        s.setOwnerId(heavy.getId());

        // Aim at target eye
        Vec3 from = s.position();
        Vec3 to = target.getEyePosition();
        double dx = to.x - from.x;
        double dz = to.z - from.z;
        double dy = to.y - from.y;
        double h = Math.sqrt(dx*dx + dz*dz);
        // The horizontal distance is clamped so the division by g*h below cannot be by zero when
        // the target is straight above.
        if (h < 0.001) h = 0.001;
        double g = 0.04;
        double v = 0.55;
        double v2 = v*v;
        // This is the discriminant for hitting a point h away and dy up at speed 0.55 under a drop
        // of 0.04 per tick. For example, h=3 and dy=0 give 0.0915-0.0144≈0.0771, which is
        // positive.
        double under = v2*v2 - g*(g*h*h + 2*dy*v2);
        double vx, vy, vz;
        if (under > 0) {
            double root = Math.sqrt(under);
            // Taking the minus root gives the flatter of the two launch angles. In the h=3
            // example, tan≈(0.3025-0.2777)/0.12≈0.207, about 11.7 degrees, so vy≈0.11 and the
            // horizontal speed is about 0.54.
            double tan = (v2 - root) / (g*h);
            double cos = 1.0 / Math.sqrt(1 + tan*tan);
            double sin = tan * cos;
            double dirX = dx / h, dirZ = dz / h;
            vx = dirX * v * cos; vz = dirZ * v * cos; vy = v * sin;
        } else {
            // When the discriminant is not positive the target is out of reach at this speed. The
            // sandvich is then thrown along the straight line at 0.45 with a fixed upward boost.
            Vec3 aim = to.subtract(from).normalize();
            vx = aim.x * 0.45; vz = aim.z * 0.45; vy = 0.20 + Math.max(0, aim.y) * 0.15;
        }
        s.setDeltaMovement(new Vec3(vx, vy, vz));
        heavy.level().addFreshEntity(s);
    }

    /**
     * Returning true lets higher-priority goals take the MOVE and LOOK flags from this goal.
     */
    @Override
    public boolean isInterruptable() { return true; }
}
