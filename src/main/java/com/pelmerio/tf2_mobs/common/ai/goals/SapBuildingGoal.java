package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.config.ModCommonConfig;
import com.pelmerio.tf2_mobs.common.sapper.SapperHelper;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDispenserEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSentryEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.RobotLike;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Base behavior for the Spy's sapping:
 * - applies sapper to buildings (Dispenser/Sentry/Teleporter, etc.)
 * - if Spy gets hurt by an enemy mob while sapping, abort sapping
 */
public class SapBuildingGoal<T extends AbstractSpyEntity> extends Goal {

    protected final T spy;
    protected final double moveSpeed;
    protected final double applyRange;
    protected final double extraScanRadius;

    // Repath tuning (random interval)
    protected int repathCooldown = 0;
    /**
     * nextRepathInterval waits between these bounds, inclusive, before the next moveTo.
     */
    protected int repathIntervalMin = 10;
    protected int repathIntervalMax = 20;

    // Selected target/building
    protected LivingEntity currentTarget;
    // If we applied sap to currentTarget, we want to move to the next building.
    protected boolean appliedToCurrent;

    public SapBuildingGoal(T spy, double moveSpeed, double applyRange, double extraScanRadius) {
        this.spy = spy;
        this.moveSpeed = moveSpeed;
        this.applyRange = applyRange;
        this.extraScanRadius = extraScanRadius;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    // ====== Config-driven building detection ======
    private boolean isConfiguredBuildingLike(LivingEntity e) {
        if (e == null) return false;

        ResourceLocation id = BuiltInRegistries.ENTITY_TYPE.getKey(e.getType());
        if (id == null) return false;

        // Entity ids come from config. Matching ignores case and surrounding spaces, and an empty
        // or missing list matches nothing.
        List<? extends String> list = ModCommonConfig.COMMON.mobs.spy.buildingLikeEntities.get();
        if (list == null || list.isEmpty()) return false;

        String key = id.toString(); // e.g. "tf2_mobs:dispenser"

        for (String s : list) {
            if (s == null) continue;
            if (key.equalsIgnoreCase(s.trim())) return true;
        }
        return false;
    }

    // Override as needed
    protected boolean isBuilding(LivingEntity e) {
        // Building check used for initial selection, for continuing and for picking the next
        // target. Subclasses can widen or narrow it.
        return (e instanceof AbstractDispenserEntity)
                || (e instanceof AbstractSentryEntity)
                || (e instanceof AbstractTeleporterEntity)
                || (e instanceof RobotLike)
                || isConfiguredBuildingLike(e);
    }

    // ====== Goal lifecycle ======

    @Override
    public boolean canUse() {
        LivingEntity t = spy.getTarget();
        if (t == null || !t.isAlive()) return false;

        // Never sap when HOLD is active
        if (spy.getOrderMode() == MercEntity.OrderMode.HOLD) return false;

        if (!isBuilding(t)) return false;
        if (!spy.isValidCombatTarget(t)) return false;

        // Skip already-sapped buildings
        if (SapperHelper.isSapped(t)) return false;

        // Locks the goal onto this entity; from here on the goal follows currentTarget even if the
        // mob's target changes.
        currentTarget = t;
        appliedToCurrent = false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (currentTarget == null || !currentTarget.isAlive()) return false;

        // HOLD hard-stop
        if (spy.getOrderMode() == MercEntity.OrderMode.HOLD) return false;

        if (!isBuilding(currentTarget)) return false;
        if (!spy.isValidCombatTarget(currentTarget)) return false;

        // Abort if an enemy mob hurt us recently
        if (spyRecentlyHurtByEnemyMob()) return false;   

        // If the current building is already sapped, drop it
        if (SapperHelper.isSapped(currentTarget)) return false;

        return true;
    }

    @Override
    public void start() {
        appliedToCurrent = false;
        repathCooldown = 0;

        // Enable detached look if needed
        if (spy.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);

        // Keep combat target in sync
        if (currentTarget != null && spy.getTarget() != currentTarget) {
            // Other systems read getTarget, so the mob target is kept equal to the building being
            // sapped.
            spy.setTarget(currentTarget);
        }

        // Forces the intended slot
        spy.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
    }

    @Override
    public void stop() {
        if (spy.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(false);
        currentTarget = null;
        appliedToCurrent = false;
        repathCooldown = 0;
    }

    @Override
    public void tick() {
        if (currentTarget == null || !currentTarget.isAlive()) return;

        // Safety: re-check building validity + skip if it got sapped while we were heading to it
        if (!isBuilding(currentTarget)) return;
        // A building sapped by someone else makes this tick do nothing; canContinueToUse then
        // drops the goal.
        if (SapperHelper.isSapped(currentTarget)) return;

        // Ensure attack target synced
        if (spy.getTarget() != currentTarget) {
            spy.setTarget(currentTarget);
        }

        spy.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);

        lookAtTarget();

        double distSqr = spy.distanceToSqr(currentTarget);
        // Both sides are squared, so applyRange is in blocks.
        double applyRangeSqr = applyRange * applyRange;

        if (distSqr > applyRangeSqr) {
            moveTowardsTarget();
            return;
        }

        // In range: end invisibility first
        if (spy.isInvisibilityWatchActive()) {
            // Cloak ends first and the sapper goes on next tick at the earliest, so no sapper is
            // applied while invisible.
            spy.forceEndInvisibilityWatch();
            return;
        }

        // Apply sapper once per building; then move on to next building
        if (!SapperHelper.isSapped(currentTarget)) {
            SapperHelper.applySapper(currentTarget, 0.12f, true, spy.getUUID());
            // Plays a 7-tick sapping animation.
            spy.setSapAnimTicks(7);
            appliedToCurrent = true;
            alertNearbyMercsOnSap(currentTarget);
        }

        // If we just applied, immediately find the next building and keep going
        if (appliedToCurrent) {
            LivingEntity next = findNearestOtherBuilding();
            if (next != null) {
                currentTarget = next;
                appliedToCurrent = false;
                spy.setTarget(next);
            } else {
                // No more buildings -> stop pathing and stop targeting
                spy.getNavigation().stop();
                spy.setTarget(null);
                // With currentTarget null, canContinueToUse returns false on the next check and
                // the goal stops.
                currentTarget = null;
            }
        }
    }

    private void alertNearbyMercsOnSap(LivingEntity sappedBuilding) {
    if (spy.level().isClientSide) return;
    if (sappedBuilding == null || !sappedBuilding.isAlive()) return;

    // The box is inflated by 5 blocks, then the distance check keeps only mercs within 5 blocks of
    // the building's position.
    final double r = 5.0;
    AABB box = sappedBuilding.getBoundingBox().inflate(r);

    List<MercEntity> mercs = spy.level().getEntitiesOfClass(
        MercEntity.class,
        box,
        merc -> merc != null
            && merc.isAlive()
            && merc != spy
            && !(merc instanceof AbstractSentryEntity) // sentries are not alerted
            && merc.isValidCombatTarget(spy)
            && merc.distanceToSqr(sappedBuilding) <= (r * r)
    );

    for (MercEntity merc : mercs) {
        // Nearby allies of the building turn on the spy that sapped it.
        merc.setTarget(spy);
    }
}

    /**
     * "Hurt" gate:
     * - If Spy was hurt recently AND the last attacker is a Mob that is a valid combat target,
     *   then abort Sap.
     */
    private boolean spyRecentlyHurtByEnemyMob() {
    // was hurt a moment ago
    if (spy.hurtTime <= 0) return false;

    LivingEntity attacker = spy.getLastHurtByMob();
    if (attacker == null || !attacker.isAlive()) return false;

    // only Mob attackers (not players)
    if (!(attacker instanceof Mob)) return false;

    // attacker must be a valid combat target
    if (!spy.isValidCombatTarget(attacker)) return false;

    return true;
}

    // ====== Movement ======

    protected void moveTowardsTarget() {
        if (currentTarget == null) return;

        if (repathCooldown > 0) {
            repathCooldown--;
            return;
        }

        spy.getNavigation().moveTo(currentTarget, moveSpeed);
        repathCooldown = nextRepathInterval();
    }

    protected int nextRepathInterval() {
        int base = repathIntervalMin;
        int extra = (repathIntervalMax - repathIntervalMin);
        if (extra <= 0) return base;
        // nextInt(extra + 1) makes the maximum inclusive: with 10 and 20 this gives 10 to 20
        // ticks.
        return base + spy.getRandom().nextInt(extra + 1);
    }

    protected void lookAtTarget() {
        if (currentTarget == null || !currentTarget.isAlive()) return;

        // Turn yaw/head/body toward the target (at most 24 degrees per tick)
        Vec3 focus = currentTarget.getEyePosition();
        Vec3 from = spy.getEyePosition();

        Vec3 d = focus.subtract(from);
        // atan2 yields an angle from +X; subtracting 90 converts it to the entity yaw convention,
        // where 0 faces +Z.
        float aimYaw = (float) (Mth.atan2(d.z, d.x) * (180F / Math.PI)) - 90.0F;

        float curYaw = spy.getYRot();
        // Turns at most 24 degrees per tick toward the aim yaw, taking the shorter way round.
        float newYaw = Mth.approachDegrees(curYaw, aimYaw, 24.0F);

        spy.setYRot(newYaw);
        spy.yBodyRot = newYaw;
        spy.yHeadRot = newYaw;
        // Copying into the previous-tick fields stops rotation interpolation from drawing a sweep
        // between ticks.
        spy.yBodyRotO = spy.yBodyRot;
        spy.yHeadRotO = spy.yHeadRot;

        // Also update lookControl so moveControl/free-aim work nicely.
        spy.getLookControl().setLookAt(focus.x, focus.y, focus.z, 0.0F, 360.0F);
    }

    // ====== After sap behavior ======

    protected LivingEntity findNearestOtherBuilding() {
        Level level = spy.level();

        double r = extraScanRadius;
        AABB box = spy.getBoundingBox().inflate(r, r, r);

        List<LivingEntity> list = level.getEntitiesOfClass(LivingEntity.class, box, e -> {
            if (e == null || !e.isAlive()) return false;
            // Excludes the building just sapped; it is usually sapped by now and would be dropped
            // anyway.
            if (e == currentTarget) return false;

            if (!isBuilding(e)) return false;
            if (!spy.isValidCombatTarget(e)) return false;

            // Skip already sapped buildings
            if (SapperHelper.isSapped(e)) return false;

            return true;
        });

        LivingEntity best = null;
        double bestD2 = Double.MAX_VALUE;

        // Picks the nearest building by squared distance from the spy; on ties the first found in
        // the list wins.
        for (LivingEntity e : list) {
            double d2 = spy.distanceToSqr(e);
            if (d2 < bestD2) {
                bestD2 = d2;
                best = e;
            }
        }

        return best;
    }
}
