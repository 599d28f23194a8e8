/*
 * Lets a medic carrying the Crusader's Crossbow shoot heals at a wounded ally beyond medigun
 * range, but only while it has no valid combat target. canUse takes the medic's current heal
 * target if it is a damaged, allied, healable entity in sight and more than 9 and at most 30
 * blocks away, with a loaded clip and no reload lock. Each run is one shot attempt of up to 24
 * ticks: tick paths toward the patient, turns the medic to face it and presses the combat trigger
 * while firing is allowed, until the medic reports the shot fired. stop restores the primary slot
 * and blocks restarts for 18 canUse calls.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Medic Crossbow (Crusader's Crossbow) heal behavior.
 *
 * RULES:
 * - Only when secondary = CRUSADERS_CROSSBOW
 * - Only when there is no valid combat target
 * - Only target using current TF2_mobs good-ally rules (isHealableAlly)
 * - Never too close: starts only at target_dist > 9.0, stops at target_dist <= 8.25
 * - Movement is owned by this goal:
 *     - If target_dist > 34.0 => path toward the patient without shooting
 *     - If target_dist <= 8.25 => stop
 */
public class MedicCrossbowHealGoal<T extends AbstractMedicEntity> extends Goal {

    /**
     * Beyond this range the crossbow takes over. The crossbow only starts above 8 + 1 = 9 and
     * stops at or below 8 + 0.25 = 8.25, and the gap between the two keeps the goal from
     * flickering on and off.
     */
    private static final double MEDIGUN_RANGE = 8.0;

    /** Mini-Puffer gegen Tick/Pathing-Jitter. */
    private static final double MEDIGUN_RANGE_BUFFER = 1.0;

    /** Maximale Crossbow-Reichweite. */
    private static final double CROSSBOW_MAX_RANGE = 30.0;

    private static final double CROSSBOW_APPROACH_UNTIL = 24.0;

    private static final double CROSSBOW_HOLD_MIN = 10.0;

    /** Mindestdauer, für die das Heilziel gehalten wird. */
    private static final int TARGET_KEEP_TICKS = 8;

    /** Sicherheits-Timeout pro Shot. */
    private static final int SHOT_TIMEOUT_TICKS = 24;

    /** Cooldown nach Goalende. */
    private static final int AFTER_SHOT_LOCKOUT_TICKS = 18;

    /** Wie oft neu gemoved werden darf. */
    private static final int REPATH_INTERVAL_TICKS = 8;

    private final T medic;

    /**
     * Ally chosen by canUse and kept through one run; it is null outside a run.
     */
    @Nullable
    private LivingEntity patient;

    /** Remaining ticks of the current shot attempt. */
    private int shotTicks = 0;

    /** Move cooldown. */
    private int repathTicks = 0;

    /** Global cooldown to avoid rapid start/stop jitter. */
    private int lockoutTicks = 0;

    public MedicCrossbowHealGoal(T medic) {
        this.medic = Objects.requireNonNull(medic);
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (this.medic.level().isClientSide) return false;
        // The lockout only counts down while canUse is polled, and it blocks every other check
        // until it reaches 0.
        if (this.lockoutTicks > 0) {
            this.lockoutTicks--;
            return false;
        }
        if (this.medic.isCrossbowHealReloadLocked()) return false;
        // Needs a loaded bolt in the clip, not just the ammo that canUseCrossbowNow checks.
        if (this.medic.getClipAmmo(MercEntity.WeaponSlot.SECONDARY) <= 0) return false;
        if (!this.canUseCrossbowNow()) return false;

        // The patient comes from the medic's own heal-target choice; this goal does no search of
        // its own.
        LivingEntity target = this.medic.getHealTargetServerEntity();
        if (!this.isValidPatient(target)) return false;
        double dist = this.medic.distanceTo(target);
        // An ally 8.8 blocks away is left to the medigun. At 9.5 blocks the crossbow may start,
        // and the attempt continues until the ally comes within 8.25.
        if (dist <= MEDIGUN_RANGE + MEDIGUN_RANGE_BUFFER) return false;
        if (dist > CROSSBOW_MAX_RANGE) return false;
        if (!this.medic.hasLineOfSight(target)) return false;

        LivingEntity enemy = this.medic.getTarget();
        // As in canUse, only a target that is still a valid combat target blocks healing.
        if (enemy != null && this.medic.isValidCombatTarget(enemy)) return false;

        this.patient = target;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (this.medic.level().isClientSide) return false;
        // Reaching 0 ends the run. tick zeroes it on timeout, after a fired shot, when the patient
        // is too close or too far, or when the clip is empty.
        if (this.shotTicks <= 0) return false;
        if (!this.canUseCrossbowNow()) return false;
        if (!this.isValidPatient(this.patient)) return false;
        double dist = this.medic.distanceTo(this.patient);
        // Stop when we drop into medigun-heal range.
        if (dist <= MEDIGUN_RANGE + MEDIGUN_RANGE_BUFFER * 0.25) return false;
        // Allows 4 blocks of slack beyond the 30-block start range, up to 34.
        if (dist > CROSSBOW_MAX_RANGE + 4.0) return false;
        LivingEntity enemy = this.medic.getTarget();
        if (enemy != null && this.medic.isValidCombatTarget(enemy)) return false;
        return true;
    }

    @Override
    public void start() {
        if (this.medic.getMoveControl() instanceof FreeAimMoveControl c) {
            // Free aim is on only during a run; stop turns it off again.
            c.setFreeAim(true);
        }
        // One shot attempt lasts at most 24 ticks.
        this.shotTicks = SHOT_TIMEOUT_TICKS;
        // Zero lets the first tick request a path at once.
        this.repathTicks = 0;
        this.medic.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
        // The trigger starts released; tick presses it only when firing is allowed.
        this.medic.setCombatTrigger(false);
        if (this.patient != null) {
            // Registers the patient with the medic for at least 8 ticks; tick refreshes this on
            // every shooting tick.
            this.medic.setCrossbowHealTarget(this.patient, TARGET_KEEP_TICKS);
        }
    }

    @Override
    public void stop() {
        if (this.medic.getMoveControl() instanceof FreeAimMoveControl c) {
            c.setFreeAim(false);
        }
        this.medic.setCombatTrigger(false);
        this.medic.clearCrossbowHealTarget();
        // Only switches back if the secondary is still active, leaving any other slot choice
        // alone.
        if (this.medic.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY) {
            this.medic.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
        }
        this.patient = null;
        this.shotTicks = 0;
        this.repathTicks = 0;
        // Counted in canUse calls, this lockout prevents an immediate restart after each attempt.
        this.lockoutTicks = AFTER_SHOT_LOCKOUT_TICKS;
    }

    @Override
    public void tick() {
        if (this.patient == null || !this.patient.isAlive()) {
            this.medic.setCombatTrigger(false);
            this.shotTicks = 0;
            return;
        }

        // Count down the shot timeout.
        if (this.shotTicks > 0) this.shotTicks--;
        // The shot timer has already been decremented, so it keeps running down even when the
        // medic cannot see or fire.
        double dist = this.medic.distanceTo(this.patient);
        boolean hasLos = this.medic.hasLineOfSight(this.patient);

        // --- POSITIONING ---
        // Too close: leave the patient to the medigun.
        if (dist <= MEDIGUN_RANGE + MEDIGUN_RANGE_BUFFER * 0.25) {
            this.medic.setCombatTrigger(false);
            this.shotTicks = 0;
            return;
        }

        // Beyond 34 blocks the medic only walks toward the patient and ends the attempt.
        if (dist > CROSSBOW_MAX_RANGE + 4.0) {
            this.medic.setCombatTrigger(false);
            this.moveTowards(this.patient);
            this.shotTicks = 0;
            return;
        }

        // Normal range band: keep closing in and line up.
        this.moveTowards(this.patient);
        // In the shooting band the medic keeps closing in and turns toward the patient on every
        // tick.
        this.lookAt(this.patient);

        // Without line of sight the medic still walks and turns but does not fire.
        if (!hasLos) {
            this.medic.setCombatTrigger(false);
            return;
        }

        // Try to shoot.
        if (this.medic.isCrossbowHealReloadLocked()) {
            // While the reload lock is on, the trigger is held off but the attempt keeps running
            // until its timer runs out.
            this.medic.setCombatTrigger(false);
            return;
        }
        if (this.medic.getClipAmmo(MercEntity.WeaponSlot.SECONDARY) <= 0) {
            this.medic.setCombatTrigger(false);
            this.shotTicks = 0;
            return;
        }

        this.medic.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
        // Keep time is the remaining shot time plus 2, but never less than 8. For example, 20
        // ticks left keeps the patient for 22 ticks, so it outlasts the attempt.
        this.medic.setCrossbowHealTarget(this.patient, Math.max(TARGET_KEEP_TICKS, this.shotTicks + 2));
        // The trigger is pressed only on ticks when the medic allows firing at a visible target.
        if (this.medic.canFireAtVisibleTargetNow()) {
            this.medic.setCombatTrigger(true);
        } else {
            this.medic.setCombatTrigger(false);
        }
        // Once the medic reports the shot fired, the trigger is released and the attempt ends, so
        // the run stops on the next check.
        if (this.medic.consumeCrossbowHealShotFired()) {
            this.medic.setCombatTrigger(false);
            this.shotTicks = 0;
        }
    }

    /**
     * Shared gate for canUse and canContinueToUse. Dancing, heal suppression, a pending or active
     * uber, a different secondary weapon or no ammo each block the crossbow.
     */
    private boolean canUseCrossbowNow() {
        if (!this.medic.isAlive()) return false;
        if (this.medic.isKazotskyDancing()) return false;
        if (this.medic.isHealSuppressed()) return false;
        if (this.medic.hasForcedUberPending()) return false;
        if (this.medic.hasEffect(this.medic.uberEffect())) return false;
        if (this.medic.getSecondaryWeapon() != AbstractMedicEntity.MedicSecondaryWeapon.CRUSADERS_CROSSBOW) {
            return false;
        }
        return this.medic.hasAmmo(MercEntity.WeaponSlot.SECONDARY);
    }

    private boolean isValidPatient(@Nullable LivingEntity target) {
        if (target == null || !target.isAlive()) return false;
        if (!this.medic.isAlliedTo(target)) return false;
        if (!this.medic.isHealableAlly(target)) return false;
        // Full-health allies are skipped, so a run ends once its patient is healed.
        if (target.getHealth() >= target.getMaxHealth()) return false;
        // The patient must be within 1.25 times the triage scan radius; a radius of 20 allows 25
        // blocks.
        return this.medic.distanceTo(target) <= this.medic.medicTriageScanRadius() * 1.25;
    }

    private void moveTowards(LivingEntity target) {
        // Path requests are throttled: after each request, the next 8 calls are skipped, so at
        // most one request is made per 9 calls.
        if (this.repathTicks > 0) {
            this.repathTicks--;
            return;
        }
        this.medic.getNavigation().moveTo(target, 1.0);
        this.repathTicks = REPATH_INTERVAL_TICKS;
    }

    private void lookAt(LivingEntity target) {
        Vec3 from = this.medic.getEyePosition();
        Vec3 to = target.getEyePosition().subtract(from);
        // atan2(z, x) in degrees minus 90 gives the game's yaw, where 0 faces +Z. A patient
        // straight along +Z gives atan2(1, 0) = 90°, so the yaw is 0.
        float aimYaw = (float)(Mth.atan2(to.z, to.x) * (180.0 / Math.PI)) - 90.0f;
        float curYaw = this.medic.getYRot();
        // Turns at most 24 degrees per tick toward the aim yaw.
        float newYaw = Mth.approachDegrees(curYaw, aimYaw, 24.0f);
        this.medic.setYRot(newYaw);
        this.medic.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ(), 0.0f, 360.0f);
        // Body and head take the same clamped yaw as the entity rotation.
        this.medic.yBodyRot = newYaw;
        this.medic.yHeadRot = newYaw;
        // Setting the previous-tick rotations equal to the current ones removes interpolation from
        // the turn.
        this.medic.yBodyRotO = this.medic.yBodyRot;
        this.medic.yHeadRotO = this.medic.yHeadRot;
    }
}
