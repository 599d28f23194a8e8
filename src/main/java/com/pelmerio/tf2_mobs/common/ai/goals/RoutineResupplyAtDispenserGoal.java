/*
 * Sends a mercenary that is hurt, has under half its reserve ammo in a ranged slot, or is low on
 * metal to the nearest operational dispenser of its own faction, and holds it there until it has
 * stayed long enough. canUse first waits out a start delay of unbroken need, then picks the
 * dispenser. tick walks there, following a teleporter route when the route helper starts one, and
 * counts the stay and travel ticks that canContinueToUse checks. A failed path sets a retry
 * cooldown that canUse honours.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;
import com.pelmerio.tf2_mobs.common.world.entity.api.EngineerLike;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class RoutineResupplyAtDispenserGoal<T extends MercEntity> extends Goal {

    private final T mob;

    private final double searchRadius;
    private final double reachDist;
    private final int stayTicksRequired;
    private final double moveSpeed;
    private final int failCooldownTicks;
    private final int maxTravelTicks;
    private final int startDelayTicks;
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    /**
     * Tick from which the goal may start, once need is seen; 0 means need has not been seen yet.
     */
    private int eligibleAtTick = 0;

    /**
     * stayTicks must build up while continuously in reach; travelTicks counts ticks out of reach
     * and resets on arrival.
     */
    private LivingEntity targetDisp;
    private int stayTicks;
    private int repathCooldown;
    private int travelTicks;
    /**
     * Tick before which canUse refuses, set after a path failure.
     */
    private int nextRetryTick = 0;

    public RoutineResupplyAtDispenserGoal(T mob) {
        // Defaults: 40-block search, 2.5-block reach, 60 stay ticks, speed 1.0, 180-tick retry
        // after a failed path, 240 travel ticks, 100-tick start delay.
        this(mob, 40.0, 2.5, 60, 1.0, 180, 240, 100);
    }

    public RoutineResupplyAtDispenserGoal(T mob,
                                        double searchRadius,
                                        double reachDist,
                                        int stayTicksRequired,
                                        double moveSpeed,
                                        int failCooldownTicks,
                                        int maxTravelTicks,
                                        int startDelayTicks) {
        this.mob = mob;
        this.searchRadius = searchRadius;
        this.reachDist = reachDist;
        this.stayTicksRequired = Math.max(1, stayTicksRequired);
        this.moveSpeed = moveSpeed;
        this.failCooldownTicks = Math.max(0, failCooldownTicks);
        this.maxTravelTicks = Math.max(1, maxTravelTicks);
        this.startDelayTicks = Math.max(0, startDelayTicks);
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(mob, moveSpeed);
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.isAlive()) return false;

        if (mob.tickCount < nextRetryTick) return false;

        // Losing the need resets the delay, so the delay needs unbroken need.
        if (!needsRoutineResupply()) {
            eligibleAtTick = 0;
            return false;
        }

        // The first eligible call only arms the delay; e.g. at tickCount 500 with the default
        // delay the goal can start from tick 600.
        if (eligibleAtTick == 0) {
            eligibleAtTick = mob.tickCount + startDelayTicks;
            return false;
        }
        if (mob.tickCount < eligibleAtTick) return false;

        targetDisp = findBestDispenser();
        return targetDisp != null;
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.isAlive()) return false;
        if (targetDisp == null || !targetDisp.isAlive() || !isFriendlyDispenser(targetDisp)) return false;

        double rr = reachDist * reachDist;
        double d2 = mob.distanceToSqr(targetDisp);
        // Once in reach, the goal stays until the stay completes even if the need is gone; out of
        // reach, it gives up on travel timeout or when the need ends.
        if (d2 <= rr) {
            return stayTicks < stayTicksRequired;
        }

        return travelTicks < maxTravelTicks && needsRoutineResupply();
    }

    @Override
    public void start() {
        stayTicks = 0;
        travelTicks = 0;
        repathCooldown = 0;
        eligibleAtTick = 0;
        teleporterNavigator.clear();
        moveTowardsTarget();
    }

    @Override
    public void stop() {
        targetDisp = null;
        stayTicks = 0;
        travelTicks = 0;
        repathCooldown = 0;
        eligibleAtTick = 0;
        teleporterNavigator.clear();
    }

    @Override
    public boolean isInterruptable() {
        return true;
    }

    @Override
    public void tick() {
        if (targetDisp == null) return;

        Vec3 tp = targetDisp.position();
        mob.getLookControl().setLookAt(tp.x, tp.y + targetDisp.getBbHeight() * 0.5, tp.z, 360.0f, 360.0f);

        double d2 = mob.distanceToSqr(targetDisp);
        double rr = reachDist * reachDist;
        // In reach, travel is reset and pathing halted so the mob stands still while the stay
        // counts up.
        if (d2 <= rr) {
            stayTicks++;
            travelTicks = 0;
            repathCooldown = 0;
            teleporterNavigator.clear();
            mob.getNavigation().stop();
        } else {
            stayTicks = 0;
            travelTicks++;
            // While a teleporter route is active the helper steers; after it teleports or fails,
            // moveTowardsTarget starts a new route or an ordinary path.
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
                // Repaths on the first tick out of reach, then every 21 ticks, since the countdown
                // runs 20 ticks before the next repath.
                repathCooldown = 20;
                if (!moveTowardsTarget()) {
                    // stop clears targetDisp, so canContinueToUse fails next tick and canUse stays
                    // blocked for failCooldownTicks.
                    nextRetryTick = mob.tickCount + failCooldownTicks;
                    stop();
                    return;
                }
            }
        }

        // A completed stay clears the target, which ends the goal.
        if (stayTicks >= stayTicksRequired) {
            stop();
        }
    }

    private boolean isFriendlyDispenser(LivingEntity e) {
        if (!(e instanceof MercEntity m)) return false;
        if (!(e instanceof DispenserLike d)) return false;

        if (m.getFactionId() != mob.getFactionId()) return false;
        return d.isOperational();
    }

    private boolean needsRoutineResupply() {
        // The small tolerance treats float health just under max as full.
        if (mob.getHealth() + 0.0001f < mob.getMaxHealth()) return true;

        double primFrac = reserveFrac(MercEntity.WeaponSlot.PRIMARY);
        double secFrac = reserveFrac(MercEntity.WeaponSlot.SECONDARY);

        // A fraction of -1 marks melee or a slot with no max ammo and is skipped; e.g. 9 of 20 in
        // reserve gives 0.45 and triggers resupply.
        if (primFrac >= 0.0 && primFrac < 0.50) return true;
        if (secFrac >= 0.0 && secFrac < 0.50) return true;

        // Engineers need resupply below 100 metal; an exception from getMetal counts as no need.
        if (mob instanceof EngineerLike eng) {
            try {
                return eng.getMetal() < 100;
            } catch (Throwable ignored) {
                return false;
            }
        }

        // Fallback for mercs that expose metal without implementing EngineerLike
        if (mob instanceof MercEntity) {
            // Looks up a public no-argument getMetal on the runtime class; any lookup, call or
            // cast failure counts as no need.
            try {
                int metal = (int)mob.getClass().getMethod("getMetal").invoke(mob);
                return metal < 100;
            } catch (Throwable ignored) {
                return false;
            }
        }

        return false;
    }

    private double reserveFrac(MercEntity.WeaponSlot slot) {
        if (slot == MercEntity.WeaponSlot.MELEE) return -1.0;

        int max;
        try {
            // A throwing maxAmmo makes the slot skipped through max 0, while a throwing getAmmo
            // reads as an empty reserve.
            max = Math.max(0, mob.maxAmmo(slot));
        } catch (Throwable ignored) {
            max = 0;
        }
        int reserve;
        try {
            reserve = Math.max(0, mob.getAmmo(slot));
        } catch (Throwable ignored) {
            reserve = 0;
        }
        if (max <= 0) return -1.0;
        return (double) reserve / (double) max;
    }

    private LivingEntity findBestDispenser() {
        // The search area is a box, so toward its corners a dispenser up to about 1.7 times
        // searchRadius away can be chosen.
        AABB box = mob.getBoundingBox().inflate(searchRadius);
        List<LivingEntity> list = mob.level().getEntitiesOfClass(LivingEntity.class, box,
                e -> e != null && e.isAlive() && isFriendlyDispenser(e));

        if (list.isEmpty()) return null;

        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;
        // Nearest by squared distance; on a tie the entity that comes first in the list is kept.
        for (LivingEntity e : list) {
            double d2 = mob.distanceToSqr(e);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = e;
            }
        }
        return best;
    }

    private boolean moveTowardsTarget() {
        if (targetDisp == null) return false;
        // A teleporter route is preferred; otherwise ordinary pathing, whose false result tick
        // treats as a failed path.
        if (teleporterNavigator.tryStart(targetDisp.blockPosition())) return true;
        return mob.getNavigation().moveTo(targetDisp.getX(), targetDisp.getY(), targetDisp.getZ(), moveSpeed);
    }
}
