/*
 * Runs a medic mob's server-side healing as a goal holding MOVE and LOOK: each tick it re-reads
 * the heal target, checks that it is a living, allied, healable entity within range, and turns
 * toward it. A healing link holds within 8 blocks and survives up to 20 ticks without line of
 * sight. While the link holds, the goal restores health, routes any surplus into overheal and
 * builds uber charge. Positioning goes behind the patient during combat; otherwise it keeps a 1.5
 * to 4 block band, walking or taking a teleporter route when farther away. Two health sensors feed
 * the decisions: recent damage to the patient informs the heal rate and uber activation, and
 * repeated damage to the medic while approaching starts heal suppression. start and stop reset
 * most per-run fields to their defaults.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.MercTeleporterRouteHelper;
import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * MedicHealGoal
 *
 * Mantiene el link de curación con el paciente (rango 8 bloques, con periodo de
 * gracia sin LOS), se coloca detrás de él durante el combate, suspende la curación
 * al recibir daño mientras se acerca y decide cuándo activar la ubercarga.
 */
public class MedicHealGoal<T extends AbstractMedicEntity> extends Goal {

    // ───────────────────────────────────────────────────────────────────────────
    // Constantes
    // ───────────────────────────────────────────────────────────────────────────
    private static final float  HP_FRAC_FULL_SNAP      = 0.99f;
    /**
     * Link range in blocks; beyond it tick approaches the patient and the blocker damage window
     * starts counting hits.
     */
    private static final double START_HEAL_DIST        = 8.0;

    // ─── Medigun ─────────────────────────────────────────────────────────────
    private static final double HOLD_MIN               = 1.5;
    /**
     * With HOLD_MIN this forms the hold band used outside backline mode: under 1.5 blocks the
     * medic is pushed away, over 4.0 it walks in, and in between navigation stops.
     */
    private static final double HOLD_MAX               = 4.0;
    /**
     * A single drop in patient health keeps the recently-damaged flag on for 20 ticks, because
     * each later tick without a drop subtracts one.
     */
    private static final int    PATIENT_DAMAGE_WINDOW  = 20;
    /**
     * The cooldown is decremented at the top of tick before backline runs, so a value of 1 lets
     * the replan check run again on the very next tick.
     */
    private static final int    BACKLINE_REPATH_BASE_TICKS   = 1;
    /**
     * After every candidate point fails, the next 7 ticks skip backline planning and the attempt
     * repeats on the 8th, since the decrement happens before the check.
     */
    private static final int    BACKLINE_FAIL_COOLDOWN_TICKS = 8;
    /**
     * The first backline target sits this far behind the patient along its view vector; the
     * fallbacks use 2.5 and 3.5.
     */
    private static final double BACKLINE_DISTANCE      = 3.0;
    /**
     * BACKLINE_OK_MIN, BACKLINE_OK_MAX and BACKLINE_OK_ANGLE_DEG define "already behind": 1 to 3
     * blocks from the patient and within 60 degrees of its backward direction.
     */
    private static final double BACKLINE_OK_MIN        = 1.0;
    private static final double BACKLINE_OK_MAX        = 3.0;
    private static final double BACKLINE_OK_ANGLE_DEG  = 60.0;
    /**
     * Sideways shift for the two alternative points that are tried when the point directly behind
     * cannot be pathed.
     */
    private static final double BACKLINE_LATERAL_OFFSET          = 1.5;
    /**
     * Stored squared so it can be compared with distanceToSqr; a patient move of more than 0.75
     * blocks forces a replan.
     */
    private static final double BACKLINE_PATIENT_SHIFT2          = 0.75 * 0.75;
    /**
     * A patient turn of more than 25 degrees since the last plan also forces a replan.
     */
    private static final float  BACKLINE_YAW_REPLAN_DEG          = 25.0f;
    /** Ticks por periodo (20Hz) que el link persiste sin LOS directo. */
    private static final int LINK_LOS_GRACE_TICKS = 20;

    // ───────────────────────────────────────────────────────────────────────────
    // Estado
    // ───────────────────────────────────────────────────────────────────────────
    private final T medic;

    /**
     * Link state from the previous tick, so the heal-start sound plays only on the tick the link
     * comes up.
     */
    private boolean wasHealing     = false;
    /**
     * Records whether the charged sounds already played for the current full charge; start seeds
     * it from canActivateUber so a run that begins already full stays silent.
     */
    private boolean uberFullNotified = false;
    /**
     * Consecutive ticks without a link; neither start nor stop resets it, so it carries across
     * runs of the goal.
     */
    private int     noLinkTicks    = 0;

    // ─── Medigun: forced-uber lock ───────────────────────────────────────────
    private int forcedLockTicks        = 0;
    /**
     * Entity id of the forced-uber patient, or -1; tick clears it on the tick forcedLockTicks
     * reaches zero.
     */
    private int forcedLockPatientId    = -1;

    // ─── Medigun: sensor de daño al paciente ─────────────────────────────────
    private float lastPatientHp         = -1f;
    /**
     * Counts down from PATIENT_DAMAGE_WINDOW; any value above zero means the patient lost health
     * recently.
     */
    private int   patientDmgRecentTicks = 0;

    // ─── Medigun: ventana de daño al blocker ─────────────────────────────────
    private int   dmgWindowTicks = 0;
    /**
     * dmgHits, dmgAccum and prevHp track the medic's own health while it approaches; a prevHp of
     * -1 means no baseline reading yet.
     */
    private int   dmgHits        = 0;
    private float dmgAccum       = 0f;
    private float prevHp         = -1f;

    // ─── Medigun: backline positioning ───────────────────────────────────────
    private int     backlineRepathCd    = 0;
    /**
     * null forces the next backline check to replan.
     */
    private Vec3    lastPatientPos      = null;
    private float   lastPatientYaw      = 0f;
    /**
     * Recomputed every tick; it decides whether the hold/approach logic is skipped.
     */
    private boolean backlineActiveThisTick = false;

    // ─── Medigun: repath / navegación ────────────────────────────────────────
    private int         repathCd       = 0;
    /**
     * A change of move target resets repathCd so the new target gets a path immediately.
     */
    private LivingEntity lastMoveTarget = null;

    // ─── Medigun: paciente activo ─────────────────────────────────────────────
    private LivingEntity patient = null;

    // ─── Medigun: grace period sin LOS ───────────────────────────────────────
    private int linkLosGraceTicks = 0;

    // ───────────────────────────────────────────────────────────────────────────
    // Teleporter
    // ───────────────────────────────────────────────────────────────────────────
    private final MercTeleporterRouteHelper.Navigator teleporterNavigator;

    // ───────────────────────────────────────────────────────────────────────────
    // Constructor
    // ───────────────────────────────────────────────────────────────────────────
    public MedicHealGoal(T medic) {
        this.medic = Objects.requireNonNull(medic);
        // Created once per goal; it is cleared on start, on stop and whenever the medic is moved
        // by other means, so an old route does not resume.
        this.teleporterNavigator = new MercTeleporterRouteHelper.Navigator(medic, 1.0);
        // The goal selector will not run this goal alongside another active goal that also claims
        // MOVE or LOOK.
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    // ───────────────────────────────────────────────────────────────────────────
    // canUse / canContinueToUse
    // ───────────────────────────────────────────────────────────────────────────

    @Override
    public boolean canUse() {
        // Runs only on the server; heal suppression and the Kazotsky dance both block it, and a
        // valid ally must be the current heal target.
        if (medic.level().isClientSide) return false;
        if (medic.isHealSuppressed()) return false;
        if (medic.isKazotskyDancing()) return false;
        LivingEntity p = medic.getHealTargetServerEntity();
        return p != null && isValidAlly(p);
    }

    @Override
    public boolean canContinueToUse() {
        if (medic.level().isClientSide) return false;
        if (medic.isHealSuppressed()) return false;
        if (medic.isKazotskyDancing()) return false;
        // With the special toggle on, an active uber keeps the goal running even when the target
        // is gone or invalid.
        if (medic.isSpecialToggleOn() && medic.isUberActiveServer()) return true;

        LivingEntity p = medic.getHealTargetServerEntity();
        // Once the target is a valid ally, each branch below returns true, so the goal ends only
        // when the target is missing or invalid, on suppression or dancing, or on the client.
        if (p != null && isValidAlly(p)) {
            if (medic.isUberActiveServer()) return true;

            boolean ownerMode = !medic.isSpecialToggleOn()
                    && medic.canActivateUber() && !medic.isInCombatNowSticky()
                    && medic.getOwnerUUID() != null
                    && medic.getOwnerUUID().equals(p.getUUID());

            if (ownerMode) {
                return true;
            }

            if (!medic.canActivateUber()) return true; // curando sin ubercharge

            if (medic.canActivateUber()) {
                return true;
            }

            return normalizedHpFraction(p) < 1.0f;
        }
        return false;
    }

    @Override
    public void start() {
        // Free aim is turned on for the duration of the goal and turned off again in stop.
        if (medic.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);

        medic.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
        medic.setCombatTrigger(false);

        wasHealing       = false;
        // The run starts from the defaults below; the heal target is re-asserted so the medic and
        // the goal agree on the patient.
        uberFullNotified = medic.canActivateUber();
        forcedLockTicks  = 0;
        forcedLockPatientId = -1;
        patient          = medic.getHealTargetServerEntity();
        lastPatientHp    = -1f;
        patientDmgRecentTicks = 0;
        backlineRepathCd = 0;
        lastPatientPos   = null;
        lastPatientYaw   = 0f;
        backlineActiveThisTick = false;
        dmgWindowTicks   = 0;
        dmgHits          = 0;
        dmgAccum         = 0f;
        prevHp           = -1f;
        linkLosGraceTicks = 0;
        repathCd         = 0;
        lastMoveTarget   = null;

        teleporterNavigator.clear();
        if (patient != null) medic.setHealTarget(patient);
    }

    @Override
    public void stop() {
        // Clears movement, free aim and the trigger, then resets per-run state; uberFullNotified
        // and noLinkTicks keep their values.
        if (medic.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(false);
        medic.getNavigation().stop();
        medic.setCombatTrigger(false);

        forcedLockTicks      = 0;
        forcedLockPatientId  = -1;
        patient              = null;
        lastPatientHp        = -1f;
        patientDmgRecentTicks = 0;
        backlineRepathCd     = 0;
        lastPatientPos       = null;
        lastPatientYaw       = 0f;
        backlineActiveThisTick = false;
        dmgWindowTicks       = 0;
        dmgHits              = 0;
        dmgAccum             = 0f;
        prevHp               = -1f;
        linkLosGraceTicks    = 0;
        repathCd             = 0;
        lastMoveTarget       = null;

        teleporterNavigator.clear();
        wasHealing = false;
        // Switches healing off explicitly, since tick may have left it on in its last call.
        medic.setHealingActive(false);
    }

    @Override
    public void tick() {
        // Si está completamente suprimido, parar todo.
        if (medic.isHealSuppressed()) {
            // Returns before the cooldowns below are decremented, so they stay frozen while
            // suppression lasts.
            teleporterNavigator.clear();
            medic.getNavigation().stop();
            medic.setCombatTrigger(false);
            medic.setHealingActive(false);
            return;
        }

        // Cooldowns tick down first, so any value set later in this tick is seen one lower on the
        // next tick.
        if (repathCd > 0)         repathCd--;
        if (backlineRepathCd > 0) backlineRepathCd--;
        if (forcedLockTicks > 0)  forcedLockTicks--;
        if (forcedLockTicks == 0) forcedLockPatientId = -1;

        // The patient is re-read every tick, so a target change made elsewhere takes effect at
        // once.
        patient = medic.getHealTargetServerEntity();

        // Reads the patient assigned just above; shouldActivateUber needs the link to be up unless
        // the medic itself is low on health.
        if (!medic.isUberActiveServer() && shouldActivateUber()) {
            medic.activateUber();
        }

        // ── Medigun: forced-uber lock ────────────────────────────────────────
        if (!medic.isUberActiveServer()) {
            int pid = medic.getForcedUberPatientId();
            // Because of short-circuiting, the trigger is consumed only when a forced patient id
            // exists.
            if (pid >= 0 && medic.consumeForcedUberTrigger()) {
                forcedLockPatientId = pid;
                forcedLockTicks     = 160; // 8 s @ 20 Hz
                // The lock id is stored first because resolveLockedPatient reads it; uber
                // activates even if resolution fails and patient becomes null.
                patient = resolveLockedPatient();
                if (patient != null) medic.setHealTarget(patient);
                medic.activateUber();
                medic.onForcedUberActivated();
            }
        }

        // Without a usable patient, movement and healing stop for this tick while the link and
        // sensor state stay as they are.
        if (patient == null || !patient.isAlive() || !isValidAlly(patient)) {
            teleporterNavigator.clear();
            medic.getNavigation().stop();
            medic.setCombatTrigger(false);
            medic.setHealingActive(false);
            return;
        }

        // Sensors run before the link check; a suppression started here is acted on at the top of
        // the next tick.
        updateBlockerDamageWindow(patient);
        updatePatientDamageSensor();
        lookAt(patient);

        double dist = medic.distanceTo(patient);
        // Called once per tick because each call without line of sight spends one grace tick.
        boolean canHealNow = updateHealingLinkActive(patient, dist);

        // LOS directa al paciente
        boolean hasDirectLos = medic.hasLineOfSight(patient);

        if (!canHealNow) noLinkTicks++; else noLinkTicks = 0;
        // 100 ticks without a link (5 s at 20 Hz) asks triage for a new patient, passing 40;
        // during uber no repick is requested.
        if (noLinkTicks >= 100 && !medic.isUberActiveServer()) {
            medic.requestTriageRepick(40);
            noLinkTicks = 0;
        }

        // SFX inicio de curación
        if (canHealNow && !wasHealing) {
            // Fires only on the rising edge, when the link is up now but was down on the previous
            // tick.
            playAt(medic.healStartSound(), medic.getSoundSource(), 1.0f, 1.0f);
        }
        wasHealing = canHealNow;

        // ── /// MEDIGUN — LÓGICA DE POSICIÓN ── ///
        // Rango de curación = 8 bloques.

        // Backline: solo si tiene enemigo
        backlineActiveThisTick = false;
        boolean hasEnemyTarget = medic.isInCombatNowSticky();
        // Backline needs sticky combat state plus an active link, which already implies the
        // patient is within 8 blocks.
        boolean canBackline    = hasEnemyTarget
                && patient.isAlive() && dist <= START_HEAL_DIST && canHealNow;

        if (canBackline) {
            tickBacklinePositioning(patient);
            backlineActiveThisTick = true;
        }

        if (backlineActiveThisTick) {
            // Backline activa: no se aplica hold/approach básico
            if (dist < HOLD_MIN) backOffFrom(patient, 0.30);
        } else {
            // Sin backline activa: control de posición por distancia
            if (dist > START_HEAL_DIST || !hasDirectLos) {
                // Paciente fuera de rango O detrás de bloqueos → acercarse
                moveTowards(patient);
                // Returns before the heal route, so no health, overheal or charge is applied while
                // approaching; the healing-active flag still mirrors canHealNow, which can be true
                // without sight while grace lasts.
                medic.setCombatTrigger(false);
                setHealingActiveServer(canHealNow);
                return;
            }
            // Within range and in sight: push away if too close, walk in if beyond 4 blocks,
            // otherwise stand still.
            if (dist < HOLD_MIN) {
                teleporterNavigator.clear();
                backOffFrom(patient, 0.3);
            } else if (dist > HOLD_MAX) {
                moveTowards(patient);
            } else {
                teleporterNavigator.clear();
                if (!medic.getNavigation().isDone()) medic.getNavigation().stop();
            }
        }

        // ── Ruta de curación ────────────────────────────────────────────────
        setHealingActiveServer(canHealNow);

        if (!medic.level().isClientSide && canHealNow) {
            if (patient instanceof MercEntity pm) pm.markHealedNow();

            // Health is filled first and the rest becomes overheal; for example heal 4 with health
            // 18 of 20 restores 2 and sends the leftover 2 to overheal, and at full health all 4
            // go to overheal.
            float heal  = medic.healPerTick(patient, isPatientTakingDamageRecently());
            float hp    = patient.getHealth();
            float max   = patient.getMaxHealth();

            if (hp < max) {
                float missing    = max - hp;
                float directHeal = Math.min(heal, missing);
                patient.setHealth(Math.min(hp + directHeal, max));
                float leftover   = heal - directHeal;
                if (leftover > 0f) medic.addOverhealForActivePrimary(patient, leftover);
            } else {
                medic.addOverhealForActivePrimary(patient, heal);
            }

            // Runs every healing tick, whether or not health was missing.
            medic.applyHealUtilityTick(patient);

            if (!medic.isUberActiveServer()) {
                // Charge builds only while uber is off; the check below detects the tick on which
                // charging reaches full.
                medic.addUberChargeForHealingTick();
                boolean uberFull = medic.canActivateUber();
                if (uberFull && !uberFullNotified) {
                    playAt(ModSounds.MEDIGUN_CHARGED.get(), medic.getSoundSource(), 0.5f, 1.0f);
                    playAt(ModSounds.MEDIC_CHARGED.get(), SoundSource.NEUTRAL, 0.6f, 1.0f);
                    uberFullNotified = true;
                } else if (!uberFull && uberFullNotified) {
                    uberFullNotified = false;
                }
            }
        }

        // Outside link range the trigger is forced off even after the backline or hold branches
        // ran.
        if (dist > START_HEAL_DIST) medic.setCombatTrigger(false);
    }

    // ───────────────────────────────────────────────────────────────────────────
    // Helpers
    // ───────────────────────────────────────────────────────────────────────────
    private void setHealingActiveServer(boolean on) { medic.setHealingActive(on); }

    /**
     * The max is floored at 1 to avoid dividing by zero, and fractions from 0.99 up snap to 1.0;
     * 19.9 of 20 gives 0.995, which is reported as 1.0.
     */
    private float normalizedHpFraction(LivingEntity e) {
        float max  = Math.max(1.0f, e.getMaxHealth());
        float frac = e.getHealth() / max;
        return frac >= HP_FRAC_FULL_SNAP ? 1.0f : frac;
    }

    /**
     * The range limit is 1.25 times the triage radius, wider than the 8-block link, so the goal
     * keeps running while the medic walks toward a far patient; a radius of 16 gives 20 blocks.
     */
    private boolean isValidAlly(LivingEntity entity) {
        if (entity == null || !entity.isAlive()) return false;
        if (entity instanceof ReanimatorEntity && medic.isInCombatNowSticky()) return false;
        if (!medic.isAlliedTo(entity)) return false;
        if (!medic.isHealableAlly(entity)) return false;
        return medic.distanceTo(entity) <= medic.medicTriageScanRadius() * 1.25;
    }

    /**
     * Losing sight of the target also zeroes repathCd, so every call without line of sight may
     * plan a new path.
     */
    private void moveTowards(LivingEntity target) {
        if (target == null) return;
        boolean noLos = !medic.hasLineOfSight(target);
        if (lastMoveTarget != target || noLos) {
            lastMoveTarget = target;
            repathCd = 0;
        }

        // An active teleporter route takes priority; while it is still in progress nothing else is
        // planned this tick.
        if (teleporterNavigator.hasRoute()) {
            MercTeleporterRouteHelper.TickResult result =
                    teleporterNavigator.tick(target.blockPosition());
            if (result != MercTeleporterRouteHelper.TickResult.TELEPORTED
                    && result != MercTeleporterRouteHelper.TickResult.FAILED) {
                medic.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
                medic.setCombatTrigger(false);
                return;
            }
            // Once the route has teleported or failed, normal pathing may start immediately.
            repathCd = 0;
        }

        if (repathCd > 0) {
            medic.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
            medic.setCombatTrigger(false);
            return;
        }

        // In water, pathing is skipped and the move control steers straight at the target.
        if (medic.isInWaterOrBubble()) {
            teleporterNavigator.clear();
            medic.getNavigation().stop();
            medic.getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 1.0);
        } else if (!teleporterNavigator.tryStart(target.blockPosition())) {
            medic.getNavigation().moveTo(target, 1.0);
        }

        repathCd = 6;
        medic.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
        medic.setCombatTrigger(false);
    }

    /**
     * Works only on the ground; the strength is move speed times push, for example 0.25 × 0.3 =
     * 0.075. The away vector is normalized in 3D, so a height difference shrinks the horizontal
     * push.
     */
    private void backOffFrom(LivingEntity target, double push) {
        teleporterNavigator.clear();
        if (!medic.onGround()) return;
        Vec3 away     = medic.position().subtract(target.position()).normalize();
        double moveSpeed = getMoveSpeed();
        double strength  = moveSpeed * push;
        medic.push(away.x * strength, 0.01 * strength, away.z * strength);
        medic.setCombatTrigger(false);
    }

    // ───── Medigun: backline positioning ────────────────────────────────────────
    private void tickBacklinePositioning(LivingEntity p) {
        // Any teleporter route is dropped because backline uses plain navigation.
        teleporterNavigator.clear();
        if (backlineRepathCd > 0) return;

        boolean needReplan = false;
        Vec3 pPos = p.position();

        if (lastPatientPos == null
                || pPos.distanceToSqr(lastPatientPos) > BACKLINE_PATIENT_SHIFT2) {
            needReplan = true;
        }
        float yaw = p.getYRot();
        if (Mth.degreesDifferenceAbs(yaw, lastPatientYaw) > BACKLINE_YAW_REPLAN_DEG) {
            needReplan = true;
        }
        // If nothing forces a replan and the medic already stands behind the patient, the current
        // path is kept.
        if (!needReplan && isAlreadyBehindEnough(p)) return;

        // The view vector includes pitch, so a patient looking up or down moves the target
        // vertically and shortens its horizontal offset.
        Vec3 forward = p.getViewVector(1.0f).normalize();
        Vec3 back    = pPos.subtract(forward.scale(BACKLINE_DISTANCE));
        Vec3 goal    = back;
        boolean ok   = medic.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.0);

        if (!ok) {
            Vec3 up    = new Vec3(0, 1, 0);
            // The cross product with world up gives a horizontal vector perpendicular to the
            // facing, used for left and right offsets.
            Vec3 side  = forward.cross(up).normalize();
            Vec3 alt1  = back.add(side.scale(BACKLINE_LATERAL_OFFSET));
            Vec3 alt2  = back.add(side.scale(-BACKLINE_LATERAL_OFFSET));
            ok = medic.getNavigation().moveTo(alt1.x, alt1.y, alt1.z, 1.0);
            if (!ok) ok = medic.getNavigation().moveTo(alt2.x, alt2.y, alt2.z, 1.0);
            if (!ok) {
                // Last resort before giving up: points straight behind at 2.5 and then 3.5 blocks.
                Vec3 backNear = pPos.subtract(forward.scale(2.5));
                Vec3 backFar  = pPos.subtract(forward.scale(3.5));
                ok = medic.getNavigation().moveTo(backNear.x, backNear.y, backNear.z, 1.0)
                        || medic.getNavigation().moveTo(backFar.x, backFar.y, backFar.z, 1.0);
            }
            // On failure the patient's position and yaw are not recorded, so the next attempt
            // after the cooldown replans.
            if (!ok) { backlineRepathCd = BACKLINE_FAIL_COOLDOWN_TICKS; return; }
            BlockPos tp = medic.getNavigation().getTargetPos();
            if (tp != null) goal = new Vec3(tp.getX() + 0.5, tp.getY(), tp.getZ() + 0.5);
        }

        // Records the pose the plan was made for, which the shift and turn checks compare against.
        lastPatientPos   = pPos;
        lastPatientYaw   = yaw;
        backlineRepathCd = BACKLINE_REPATH_BASE_TICKS;
    }

    private boolean isAlreadyBehindEnough(LivingEntity p) {
        Vec3 pPos    = p.position();
        Vec3 forward = p.getViewVector(1.0f).normalize();
        Vec3 toMedic = medic.position().subtract(pPos);
        double dist  = toMedic.length();
        // A medic standing on the patient's position has no usable direction, so it never counts
        // as behind.
        if (dist < 1e-4) return false;
        Vec3 vNorm   = toMedic.scale(1.0 / dist);
        // Cosine of the angle between the patient-to-medic direction and the patient's backward
        // vector; directly behind gives 1, and the 60-degree limit equals a cosine of 0.5.
        double cosA  = vNorm.dot(forward.scale(-1.0));
        double cosThresh = Math.cos(Math.toRadians(BACKLINE_OK_ANGLE_DEG));
        boolean angleOk = cosA >= cosThresh;
        boolean distOk  = dist >= BACKLINE_OK_MIN && dist <= BACKLINE_OK_MAX;
        return angleOk && distOk;
    }

    private double getMoveSpeed() {
        AttributeInstance a = medic.getAttribute(Attributes.MOVEMENT_SPEED);
        // Falls back to 0.25 when the entity has no movement speed attribute.
        return a != null ? a.getValue() : 0.25;
    }

    // ───── Medigun: sensor paciente ─────────────────────────────────────────
    private void updateBlockerDamageWindow(LivingEntity patient) {
        // Damage counts only while the medic is beyond link range; within range the window is
        // cleared and prevHp simply follows health.
        if (patient == null || medic.level().isClientSide) { prevHp = -1f; return; }

        double  dist        = medic.distanceTo(patient);
        boolean approaching = dist > START_HEAL_DIST;
        if (!approaching) {
            dmgWindowTicks = 0; dmgHits = 0; dmgAccum = 0f;
            prevHp = medic.getHealth();
            return;
        }

        float hp = medic.getHealth();
        // The first reading becomes the baseline, so it cannot register as a hit.
        if (prevHp < 0f) prevHp = hp;
        if (hp < prevHp - 0.0001f) {
            dmgHits++;
            dmgAccum += (prevHp - hp);
            // Each hit reopens a 30-tick window; 30 ticks without a new hit clear the counters.
            dmgWindowTicks = 30;
        } else if (dmgWindowTicks > 0) {
            if (--dmgWindowTicks == 0) { dmgHits = 0; dmgAccum = 0f; }
        }
        prevHp = hp;
        // Example: hits of 4 and then 3 within 30 ticks give 2 hits totalling 7, which starts
        // suppression with 200 and the current target if it is alive, then clears the window.
        if (dmgWindowTicks > 0 && dmgHits >= 2 && dmgAccum >= 6.0f) {
            LivingEntity watched = medic.getTarget();
            medic.startHealSuppression(200, (watched != null && watched.isAlive()) ? watched : null);
            dmgWindowTicks = 0; dmgHits = 0; dmgAccum = 0f;
        }
    }

    private void updatePatientDamageSensor() {
        if (patient == null || medic.level().isClientSide) {
            lastPatientHp = -1f; patientDmgRecentTicks = 0; return;
        }
        float cur = patient.getHealth();
        // The first reading only sets the baseline; after that a drop refills the window and any
        // other tick drains it by one.
        if (lastPatientHp < 0f) { lastPatientHp = cur; patientDmgRecentTicks = 0; return; }
        if (cur < lastPatientHp - 0.0001f) patientDmgRecentTicks = PATIENT_DAMAGE_WINDOW;
        else if (patientDmgRecentTicks > 0) patientDmgRecentTicks--;
        lastPatientHp = cur;
    }

    private boolean isPatientTakingDamageRecently() { return patientDmgRecentTicks > 0; }

    // ───── Medigun: lock forzado ────────────────────────────────────────────
    private LivingEntity resolveLockedPatient() {
        if (forcedLockPatientId < 0) return null;
        Entity ent = medic.level().getEntity(forcedLockPatientId);
        if (!(ent instanceof LivingEntity patient) || !patient.isAlive()) return null;
        if (patient instanceof ReanimatorEntity && medic.isInCombatNowSticky()) return null;
        if (!Tf2Teams.areAllies(medic, patient)) return null;
        if (!medic.isHealableAlly(patient)) return null;
        double distance = medic.distanceTo(patient);
        if (distance > medic.medicTriageScanRadius() * 1.25) return null;
        return patient;
    }

    // ───── Medigun: activación ubercharge ───────────────────────────────────
    private boolean shouldActivateUber() {
        // A full charge is required. At 25% health or less on the primary slot, the medic
        // activates uber even without a link.
        if (!medic.canActivateUber()) return false;
        if (medic.getHealth() <= medic.getMaxHealth() * 0.25
                && medic.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY) return true;

        if (patient != null && patient.isAlive()) {
            double dist = medic.distanceTo(patient);
            // Uses the read-only link check, which sees the grace count left by the previous tick
            // without spending it.
            if (!isHealingLinkActive(patient, dist)) return false;
            // Example: a patient at 5 of 20 health (25%) that lost health within the last 20 ticks
            // triggers uber; at 60% or below, a recent help call from a merc patient also triggers
            // it.
            if (patient.getHealth() <= patient.getMaxHealth() * 0.3 && isPatientTakingDamageRecently()) return true;
            if (patient.getHealth() <= patient.getMaxHealth() * 0.6f
                    && patient instanceof MercEntity pm && pm.hasRecentHelpCall()) return true;
        }
        return false;
    }

    // ───── Look ─────────────────────────────────────────────────────────────
    private void lookAt(LivingEntity target) {
        Vec3  from  = medic.getEyePosition();
        Vec3  d     = target.getEyePosition().subtract(from);
        // The atan2 angle is converted from radians to degrees and shifted by -90 to match
        // Minecraft yaw; each tick turns at most 18 degrees toward it.
        float aimYaw = (float)(Mth.atan2(d.z, d.x) * 57.29577951308232) - 90f;
        float curYaw = medic.getYRot();
        float newYaw = Mth.approachDegrees(curYaw, aimYaw, 18f);
        medic.setYRot(newYaw);
        medic.getLookControl().setLookAt(target.getX(), target.getEyeY(), target.getZ(), 0f, 360f);
        medic.yBodyRot  = newYaw; medic.yHeadRot  = newYaw;
        // The previous-tick rotations are set equal to the new ones, so the previous and current
        // rotation values match.
        medic.yBodyRotO = medic.yBodyRot; medic.yHeadRotO = medic.yHeadRot;
    }

    // ───── SFX helper ───────────────────────────────────────────────────────
    private void playAt(SoundEvent evt, SoundSource src, float vol, float pitch) {
        // A null event is ignored; a null player argument plays the sound for nearby players at
        // the medic's position.
        if (evt == null) return;
        if (!medic.level().isClientSide) {
            medic.level().playSound(null, medic.getX(), medic.getY(), medic.getZ(), evt, src, vol, pitch);
        }
    }

    // ───── Link de curación ─────────────────────────────────────────────────
    /** Link base: válido y alcanzable. Con grace period de LOS (hasta 1s desde última vez). */
    private boolean updateHealingLinkActive(LivingEntity pat, double dist) {
        // A failed base check zeroes the grace count, so grace cannot carry the link past range or
        // validity failures.
        if (!isBasicHealingLinkValid(pat, dist)) {
            linkLosGraceTicks = 0;
            return false;
        }
        if (medic.hasLineOfSight(pat)) {
            // Reset del grace period: el link se mantiene mientras hay LOS y otros chequeos válidos.
            linkLosGraceTicks = LINK_LOS_GRACE_TICKS;
            return true;
        }
        // Sin LOS: usamos el periodo de gracia
        if (linkLosGraceTicks > 0) {
            linkLosGraceTicks--;
            return true;
        }
        return false;
    }

    /**
     * Same result as updateHealingLinkActive, except that the grace count is only read, not spent.
     */
    private boolean isHealingLinkActive(LivingEntity pat, double dist) {
        if (!isBasicHealingLinkValid(pat, dist)) return false;
        // Para uber: LOS real O estar dentro del grace period (ya hubo LOS recientemente)
        return medic.hasLineOfSight(pat) || linkLosGraceTicks > 0;
    }

    /**
     * Shared base check for both link methods: alive, allied, healable and at most 8 blocks away.
     */
    private boolean isBasicHealingLinkValid(LivingEntity pat, double dist) {
        if (pat == null || !pat.isAlive()) return false;
        if (!medic.isAlliedTo(pat))     return false;
        if (!medic.isHealableAlly(pat)) return false;
        return dist <= START_HEAL_DIST;
    }
}
