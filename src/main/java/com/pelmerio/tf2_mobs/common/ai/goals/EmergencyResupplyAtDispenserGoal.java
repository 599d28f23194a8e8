/*
 * Sends a merc that has run out of primary and secondary ammo to the nearest operational dispenser
 * of its own faction, then holds it within reach until it has stayed long enough. Each move first
 * tries a teleporter route through MercTeleporterRouteHelper and falls back to plain navigation.
 * Outside reach the merc repaths every 20 ticks. A failed path, or travel time reaching
 * maxTravelTicks, sets nextRetryTick so canUse waits failCooldownTicks before another attempt.
 * Once running, the goal cannot be preempted.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Move-to-dispenser goal for emergency resupply.
 *
 * - Tries the teleporter-route helper first; if it does not start a route, falls back to direct navigation.
 * - Travel time is bounded; an unreachable dispenser puts the goal on cooldown.
 */
public class EmergencyResupplyAtDispenserGoal<T extends MercEntity> extends Goal {

    private final T mob;

    // Tunables
    private final double searchRadius;   // search range for friendly dispensers
    private final double reachDist;      // "close enough" radius to start resupply
    private final int stayTicksRequired; // stay within reach N ticks to complete resupply
    private final double moveSpeed;      // navigation/teleport speed multiplier
    private final int failCooldownTicks; // avoid hammering when unreachable
    /**
     * Ticks spent outside reach before the attempt counts as failed.
     */
    private final int maxTravelTicks;

    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    private LivingEntity targetDisp;
    private int stayTicks;
    private int repathCooldown;
    /**
     * An absolute mob.tickCount value, not a countdown; canUse refuses until tickCount reaches it.
     */
    private int nextRetryTick = 0;
    private int travelTicks;

    public EmergencyResupplyAtDispenserGoal(T mob) {
        // Defaults are a 40-block search, 2.5 reach, 60 stay ticks, speed 1.0, a 100-tick fail
        // cooldown and a 400-tick travel limit.
        this(mob, 40.0D, 2.5D, 60, 1.0D, 100, 400);
    }

    public EmergencyResupplyAtDispenserGoal(T mob,
                                            double searchRadius,
                                            double reachDist,
                                            int stayTicksRequired,
                                            double moveSpeed,
                                            int failCooldownTicks,
                                            int maxTravelTicks) {
        this.mob = mob;
        this.searchRadius = searchRadius;
        this.reachDist = reachDist;
        // Stay and travel limits are floored at 1 and the fail cooldown at 0, so no limit is met
        // before the goal starts.
        this.stayTicksRequired = Math.max(1, stayTicksRequired);
        this.moveSpeed = moveSpeed;
        this.failCooldownTicks = Math.max(0, failCooldownTicks);
        this.maxTravelTicks = Math.max(1, maxTravelTicks);
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(mob, moveSpeed);

        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.isAlive()) return false;
        if (mob.tickCount < nextRetryTick) return false;
        if (!isEmergency()) return false;

        // canUse also picks the target, so the dispenser is chosen fresh on every activation.
        targetDisp = findBestDispenser();
        return targetDisp != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.isAlive()) return false;
        if (targetDisp == null || !targetDisp.isAlive() || !isFriendlyDispenser(targetDisp)) return false;

        double d2 = mob.distanceToSqr(targetDisp);
        double rr = this.reachDist * this.reachDist;
        // Inside reach the goal continues until the stay count is met, even if ammo is no longer
        // short. Outside reach it continues only while still out of ammo and under the travel
        // limit. With reach 2.5, the squared distance is compared against 6.25.
        if (d2 <= rr) {
            return stayTicks < this.stayTicksRequired;
        }
        return isEmergency() && travelTicks < this.maxTravelTicks;
    }

    @Override
    public void start() {
        this.stayTicks = 0;
        this.travelTicks = 0;
        this.repathCooldown = 0;
        // Any route left from an earlier run is cleared before moving, so it is not resumed.
        this.teleporterNavigator.clear();
        moveTowardsTarget();
    }

    @Override
    public void stop() {
        targetDisp = null;
        stayTicks = 0;
        repathCooldown = 0;
        teleporterNavigator.clear();
    }

    @Override
    public void tick() {
        if (targetDisp == null) return;

        Vec3 tp = targetDisp.position();
        mob.getLookControl().setLookAt(tp.x, tp.y + targetDisp.getBbHeight() * 0.5D, tp.z, 360.0F, 360.0F);

        double d2 = mob.distanceToSqr(targetDisp);
        double rr = this.reachDist * this.reachDist;

        // Inside reach, travel time resets, any route is dropped and navigation halts, so the merc
        // stands still while the stay count grows.
        if (d2 <= rr) {
            stayTicks++;
            travelTicks = 0;
            repathCooldown = 0;
            teleporterNavigator.clear();
            mob.getNavigation().stop();
        } else {
            stayTicks = 0;
            travelTicks++;
            // Reaching the travel limit only sets the retry tick here; canContinueToUse then ends
            // the goal on its next check.
            if (travelTicks >= this.maxTravelTicks) {
                nextRetryTick = mob.tickCount + failCooldownTicks;
            }
            // While a teleporter route is active it drives movement and the 20-tick repath counter
            // is not used. After a teleport or a failure, the goal plans again toward the
            // dispenser.
            if (teleporterNavigator.hasRoute()) {
                MercTeleporterRouteHelper.TickResult result = teleporterNavigator.tick(targetDisp.blockPosition());
                if (result == MercTeleporterRouteHelper.TickResult.TELEPORTED
                        || result == MercTeleporterRouteHelper.TickResult.FAILED) {
                    moveTowardsTarget();
                }
                return;
            }
            if (repathCooldown > 0) {
                repathCooldown--;
            } else {
                repathCooldown = 20;
                // When neither a route nor a path can be started, the retry is pushed back and
                // stop clears the target, which makes canContinueToUse return false.
                if (!moveTowardsTarget()) {
                    nextRetryTick = mob.tickCount + failCooldownTicks;
                    stop();
                    return;
                }
            }
        }

        // Example: with 60 required ticks, the 60th tick within reach calls stop, which clears the
        // target and ends the goal.
        if (stayTicks >= this.stayTicksRequired) {
            stop(); // completed
        }
    }

    @Override
    public boolean isInterruptable() {
        return false;
    }

    // ======== Helpers ========

        private boolean usesClip(com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot slot) {
            // A slot counts as clip-fed only if clipSize is positive; an exception counts as not
            // clip-fed.
            try { return mob.clipSize(slot) > 0; } catch (Throwable ignored) { return false; }
        }

        /**
         * An emergency needs both slots at zero. Each total is the getAmmo value plus, for
         * clip-fed slots, getClipAmmo, with each part floored at zero and any exception counted as
         * 0.
         */
        private boolean isEmergency() {
            // 只用“总弹药（弹匣+备弹）”判定短缺
            int prim = totalAmmo(MercEntity.WeaponSlot.PRIMARY);
            int sec  = totalAmmo(MercEntity.WeaponSlot.SECONDARY);
            return prim <= 0 && sec <= 0;
        }

        private int totalAmmo(com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot slot) {
            if (slot == com.pelmerio.tf2_mobs.common.world.entity.MercEntity.WeaponSlot.MELEE) return 0;
            int reserve;
            try { reserve = Math.max(0, mob.getAmmo(slot)); } catch (Throwable ignored) { reserve = 0; }
            int clip = 0;
            if (usesClip(slot)) {
                try { clip = Math.max(0, mob.getClipAmmo(slot)); } catch (Throwable ignored) {}
            }
            return reserve + clip;
        }

    /**
     * The dispenser must be a MercEntity that also implements DispenserLike, share the mob's
     * faction id and be operational.
     */
    private boolean isFriendlyDispenser(LivingEntity e) {
        if (!(e instanceof MercEntity m)) return false;
        if (!(e instanceof DispenserLike)) return false;
        return m.getFactionId() == mob.getFactionId() && isOperationalDispenser(e);
    }

    /**
     * The interface check wins. If it throws, reflection compares getBuildLevel against a public
     * static LEVEL_CONSTRUCTION field, and if that lookup fails the dispenser is treated as
     * operational.
     */
    private boolean isOperationalDispenser(LivingEntity e) {
        if (e instanceof DispenserLike d) {
            try { return d.isOperational(); } // 优先用接口判断
            catch (Throwable ignored) {}
        }
        // 兜底反射：getBuildLevel() 只有在 > LEVEL_CONSTRUCTION 才视为可用
        try {
            Class<? extends LivingEntity> cls = e.getClass();
            Field lvlField = cls.getField("LEVEL_CONSTRUCTION");
            Method lvlMethod = cls.getMethod("getBuildLevel");
            int l0 = lvlField.getInt(null);
            int cur = (int) lvlMethod.invoke(e);
            return cur > l0;
        } catch (Throwable ignore) {
            return true; // 默认放行，保证可用
        }
    }

    /**
     * Picks the nearest candidate by squared distance, and on a tie keeps the first in the list.
     * The search box is a cube, so its corners reach past searchRadius in straight-line distance.
     */
    private LivingEntity findBestDispenser() {
        AABB box = mob.getBoundingBox().inflate(searchRadius);
        List<LivingEntity> list = mob.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != null && e.isAlive() && isFriendlyDispenser(e));
        if (list.isEmpty()) return null;

        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        for (LivingEntity e : list) {
            double d2 = mob.distanceToSqr(e);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = e;
            }
        }
        return best;
    }

    /**
     * Returns true when a teleporter route starts; otherwise it returns the result of plain
     * navigation's moveTo.
     */
    private boolean moveTowardsTarget() {
        if (targetDisp == null) return false;
        if (teleporterNavigator.tryStart(targetDisp.blockPosition())) return true;
        return mob.getNavigation().moveTo(targetDisp.getX(), targetDisp.getY(), targetDisp.getZ(), moveSpeed);
    }

}
