package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.MedicPatientDirector;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import java.util.EnumSet;
import java.util.Objects;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * Server-side triage goal that picks, keeps and releases the medic's heal target through the
 * level-wide MedicPatientDirector, so the director's retain/release bookkeeping must mirror
 * currentPatientId on every path.
 */
public class MedicTriageGoal<T extends AbstractMedicEntity> extends Goal {
    private static final int TICK_INTERVAL = 12;
    private static final int STICK_TICKS_ON_SWITCH = 80; // ~4s
    private static final int FORCE_REPICK_IF_STALE = 200;

    private final T medic;
    private int cd = 0;
    private int stickTicks = 0;
    private int currentPatientId = -1;
    private int staleTicks = 0;

    public MedicTriageGoal(T medic) {
        this.medic = Objects.requireNonNull(medic);
        setFlags(EnumSet.noneOf(Flag.class)); // Don't block movement/looking
    }

    @Override
    public boolean canUse() {
        return !medic.level().isClientSide;
    }

    @Override
    public boolean canContinueToUse() {
        return !medic.level().isClientSide;
    }

    @Override
    public void tick() {
        if (!(medic.level() instanceof ServerLevel level)) return;

        if (cd > 0) {
            cd--;
            return;
        }
        // Work runs once every 13 ticks: the countdown is set to 12 and the following 12 ticks
        // only decrement it.
        cd = TICK_INTERVAL;

        MedicPatientDirector dir = MedicPatientDirector.get(level);
        dir.tickCleanup(level);

        // Clear when dead, dancing, suppressed
        if (!medic.isAlive() || medic.isKazotskyDancing() || medic.isHealSuppressed()) {
            clear(dir, level);
            return;
        }

        // Requested targeting refresh
        if (medic.consumeTriageRepickRequest()) {
            dir.release(level, medic.getId());
            currentPatientId = -1;
            medic.setHealTarget(null);
        }

        // Forced patient from special order; dropped unless it can be switched to right now.
        if (medic.hasForcedPatient()) {
            // Releasing before retaining keeps the director holding at most one claim for this
            // medic.
            net.minecraft.world.entity.Entity e = level.getEntity(medic.getForcedPatientId());
            if (e instanceof LivingEntity forced && isValidPatient(forced)) {
                LivingEntity curPatient = getCurrentPatient(level);
                // A forced patient only replaces the current one when the current is missing, no
                // longer valid, or at full health; otherwise the order is dropped below instead of
                // waiting.
                boolean canSwitch = curPatient == null || !isValidPatient(curPatient) || medic.normalizedHpFractionServer(curPatient) >= 1.0f;
                if (canSwitch) {
                    dir.release(level, medic.getId());
                    currentPatientId = forced.getId();
                    // Healing is turned off and navigation stopped before the new target is set,
                    // so no beam or path toward the old patient carries over.
                    medic.setHealingActive(false);
                    medic.getNavigation().stop();
                    medic.setHealTarget(forced);
                    dir.retain(level, medic.getId(), forced.getId());
                    return;
                }
            }
            medic.clearForcedPatient();
        }

        final boolean inCombat = medic.isInCombatNowSticky();
        final boolean uberFull = medic.canActivateUber();
        final boolean uberActive = medic.hasEffect(ModEffects.UBER);
        // Each evaluation adds 12 and the value is capped at 200, so the cap is reached after 17
        // evaluations unless something resets it.
        staleTicks += TICK_INTERVAL;
        if (staleTicks > FORCE_REPICK_IF_STALE) {
            // keep from overflow; exact value not important beyond comparisons
            staleTicks = FORCE_REPICK_IF_STALE;
        }

        LivingEntity cur = getCurrentPatient(level);
        if (cur != null && isValidPatient(cur)) {
            // Safety: never keep targeting any medic (including previous same class) once they're fully healed.
            if (cur instanceof AbstractMedicEntity && medic.normalizedHpFractionServer(cur) >= 1.0f) {
                dir.release(level, medic.getId());
                currentPatientId = -1;
                medic.setHealTarget(null);
                medic.setHealingActive(false);
                cur = null;
            } else {
                // If the medic's heal target differs from the goal's current patient, re-apply the current patient.
                LivingEntity data = medic.getHealTargetServerEntity();
                // Comparing by id rather than by reference re-applies the target whenever the
                // medic's stored target has drifted from this goal's choice, including when it was
                // cleared.
                if (data == null || data.getId() != cur.getId()) {
                    medic.setHealingActive(false);
                    medic.getNavigation().stop();
                    medic.setHealTarget(cur);
                }
            }
        }

        // ÜBER gating: once ready, force heal on owner unless currently sticking to an injured ally.
        if (!uberActive && uberFull && !inCombat && !medic.isSpecialToggleOn()) {
            LivingEntity owner = medic.getOwner();
            if (owner instanceof Player p && p.isAlive() && medic.isAlliedTo(p) && medic.isHealableAlly(p)) {
                if (cur != null && isValidPatient(cur) && cur.getId() != owner.getId()) {
                    float curFrac = medic.normalizedHpFractionServer(cur);
                    if (curFrac < 1.0f) {
                        dir.retain(level, medic.getId(), cur.getId());
                        return;
                    }
                }

                int pid = dir.pickPatientFor(medic, 0.8f);
                if (pid >= 0 && pid != owner.getId()) {
                    setPatientFromPick(dir, level, pid);
                    return;
                }

                // Only re-targets the owner when something differs, to avoid restarting navigation
                // each evaluation.
                if (currentPatientId != owner.getId() || medic.getHealTargetServerEntity() != owner) {
                    dir.release(level, medic.getId());
                    currentPatientId = owner.getId();
                    medic.setHealTarget(owner);
                }
                dir.retain(level, medic.getId(), owner.getId());
                return;
            }
        }
        // Reset staleness unless the current patient is valid and fully healed.
        if (cur == null || !isValidPatient(cur) || !(medic.normalizedHpFractionServer(cur) >= 1.0f)) {
            staleTicks = 0;
        }

        if (uberActive) {
            // During ÜBER: retain current; otherwise pick best target unconditionally (any missing HP).
            if (cur != null && isValidPatient(cur)) {
                dir.retain(level, medic.getId(), cur.getId());
                return;
            }
            // During ÜBER a threshold of 1.0 accepts anyone missing health; a negative pick clears
            // the target through setPatientFromPick.
            int pid = dir.pickPatientFor(medic, 1.0f);
            setPatientFromPick(dir, level, pid);
            return;
        }

        // Threshold for acquiring/selecting: 80% when out of combat and ÜBER ready; otherwise 100%
        final float threshold = (!inCombat && uberFull) ? 0.80f : 1.0f;

        if (cur != null && isValidPatient(cur)) {
            float frac = medic.normalizedHpFractionServer(cur);

            // If current is a medic and fully healed, release immediately.
            if (cur instanceof AbstractMedicEntity && frac >= 1.0f) {
                dir.release(level, medic.getId());
                currentPatientId = -1;
                medic.setHealTarget(null);
                medic.setHealingActive(false);
                return;
            }

            // Always keep healing someone who is not fully healed, regardless of threshold or combat.
            if (frac < 1.0f) {
                dir.retain(level, medic.getId(), cur.getId());
                return;
            }

            // Current is fully healed here. If not charged (pre-ÜBER) AND out of combat, allow switching to anyone below 100%.
            if (!uberFull && !inCombat) {
                int pid = dir.pickPatientFor(medic, 1.0f);
                if (pid >= 0 && pid != cur.getId()) {
                    setPatientFromPick(dir, level, pid);
                    staleTicks = 0;
                    return;
                }
                // No better patient available under 100%; hold current and ignore staleness until someone is < 100%.
                dir.retain(level, medic.getId(), cur.getId());
                // Here staleness is only reset at the cap, so a fully healed patient is held
                // indefinitely out of combat while no one else needs healing.
                if (staleTicks >= FORCE_REPICK_IF_STALE) {
                    staleTicks = 0;
                }
                return;
            }

            // In combat: switch to a new 100%-threshold pick if available, otherwise hold current.
            // Charged and out of combat: release the fully healed patient.
            if (inCombat) {
                int pid = dir.pickPatientFor(medic, 1.0f);
                if (pid >= 0 && pid != cur.getId()) {
                    setPatientFromPick(dir, level, pid);
                    staleTicks = 0;
                    return;
                }
                dir.retain(level, medic.getId(), cur.getId());
                return;
            }
            // Reached only when ÜBER is charged and out of combat; the patient is dropped so
            // acquisition below can use the 80% threshold.
            dir.release(level, medic.getId());
            currentPatientId = -1;
            medic.setHealTarget(null);
        }

        // Acquire a new patient according to threshold
        int pid = (threshold >= 1.0f)
                ? dir.pickPatientOrAnchor(medic, 1.0f) // may fall back to an anchor at 100%
                : dir.pickPatientFor(medic, 0.80f);
        // The medic fallback at 50% is only tried in the 100% branch, never when ÜBER is ready out
        // of combat.
        if (pid < 0 && threshold >= 1.0f) {
            // Fallback: pick a medic patient at 50% to avoid idle state
            pid = dir.pickMedicFallbackFor(medic, 0.5f);
        }

        if (pid < 0) {
            // With no pick while charged and out of combat, the target is cleared; in other states
            // the previous target, if any, is left untouched.
            if (uberFull && !inCombat) {
                medic.setHealTarget(null);
                medic.setHealingActive(false);
                dir.release(level, medic.getId());
                currentPatientId = -1;
            }
            return;
        }

        setPatientFromPick(dir, level, pid);
    }

    /**
     * A negative id or an entity that is missing, dead or invalid clears the target, so callers
     * can pass a raw director result.
     */
    private void setPatientFromPick(MedicPatientDirector dir, ServerLevel level, int pid) {
        if (pid < 0) {
            dir.release(level, medic.getId());
            currentPatientId = -1;
            medic.setHealTarget(null);
            medic.setHealingActive(false);
            return;
        }
        net.minecraft.world.entity.Entity e = level.getEntity(pid);
        if (!(e instanceof LivingEntity le) || !isValidPatient(le)) {
            dir.release(level, medic.getId());
            currentPatientId = -1;
            medic.setHealTarget(null);
            medic.setHealingActive(false);
            return;
        }
        // Healing and navigation reset only on an actual change, so re-picking the same patient
        // does not interrupt an ongoing heal.
        if (currentPatientId != pid) {
            medic.setHealingActive(false);
            medic.getNavigation().stop();
        }
        currentPatientId = pid;
        medic.setHealTarget(le);
        dir.retain(level, medic.getId(), pid);
    }

    private void clear(MedicPatientDirector dir, ServerLevel level) {
        dir.release(level, medic.getId());
        currentPatientId = -1;
        medic.setHealTarget(null);
        medic.setHealingActive(false);
        stickTicks = 0;
        staleTicks = 0;
    }

    @Nullable
    private LivingEntity getCurrentPatient(ServerLevel level) {
        // An id whose entity is gone falls back to the medic's stored target and adopts its id,
        // keeping the two in step.
        if (currentPatientId >= 0) {
            net.minecraft.world.entity.Entity e = level.getEntity(currentPatientId);
            if (e instanceof LivingEntity le) return le;
        }
        LivingEntity fromData = medic.getHealTargetServerEntity();
        if (fromData != null) currentPatientId = fromData.getId();
        return fromData;
    }

    private boolean isValidPatient(LivingEntity patient) {
        if (patient == null || !patient.isAlive()) return false;
        // Reanimators are excluded while the medic is in combat.
        if (patient instanceof ReanimatorEntity && medic.isInCombatNowSticky()) {
            return false;
        }
        if (!medic.isAlliedTo(patient)) return false;
        if (!medic.isHealableAlly(patient)) return false;
        // The 1.25 factor lets a patient wander a quarter beyond the scan radius before being
        // dropped, e.g. 20 blocks becomes 25.
        return medic.distanceTo(patient) <= medic.medicTriageScanRadius() * 1.25;
    }
}
