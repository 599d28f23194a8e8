/*
 * Retreat-and-eat behaviour for a Heavy whose secondary weapon is the Sandvich. canUse fires at or
 * below a third of max health, and only when the Heavy is not already eating, not on cooldown and
 * not being healed. It also switches the Heavy to the secondary slot before start runs. start
 * flees from a valid target, or eats at once when there is none. tick moves in RUN until the Heavy
 * arrives or the timeout runs out, then calls startEating. That sets the eating flag, the cooldown
 * and game-time deadlines. finishEatingAndEjectToPrimary ends the eating state and selects the
 * primary slot, which makes canContinueToUse return false.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SandvichUser;

import java.util.EnumSet;

import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.util.LandRandomPos;
import net.minecraft.world.phys.Vec3;

/**
 * Low-health behavior for the Heavy:
 * if HP is at or below a third of max health, retreat from the target
 * and then eat the Sandvich.
 */
public class RunAndEatSandvichGoal<T extends AbstractHeavyEntity & SandvichUser> extends Goal {

    /**
     * RUN flees from the target and EAT counts down the eating ticks. The phase decides both
     * canContinueToUse and isInterruptable.
     */
    private enum Phase { RUN, EAT }

    private final T heavy;

    private static final int EAT_DURATION_TICKS = 80;   // 4s
    private static final int COOLDOWN_TICKS = 600;      // 30s
    private static final double RUN_RADIUS = 12.0;
    /**
     * Squared so it can be compared with distanceToSqr directly: 1.5 blocks gives 2.25.
     */
    private static final double ARRIVE_DIST_SQR = 1.5 * 1.5;

    private Phase phase = Phase.RUN;

    private Vec3 targetRunPos = null;
    private int eatTicksLeft = 0;
    /**
     * Remaining RUN ticks. start sets 50 and tick decrements before testing, so RUN lasts at most
     * 50 ticks.
     */
    private int runTimeout = 0;

    // Eat SFX / eject timing (ticks)
    private long ejectAtTick = 0;
    /**
     * A value of -1 means no sound is scheduled, because tick only plays it when the value is
     * above zero.
     */
    private long eatSfxAtTick = -1;
    private boolean eatSfxPlayed = false;

    public RunAndEatSandvichGoal(T heavy) {
        this.heavy = heavy;
        setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (heavy.getSecondaryWeapon() != AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH) return false;
        if (heavy.isEatingSandvich()) return false;
        if (heavy.isSandvichOnCooldown()) return false;
        if (heavy.isBeingHealed()) return false;

        // Only run+eat if HP <= 1/3 of max
        if (heavy.getHealth() <= (heavy.getMaxHealth() * 0.33333334f)) {
            heavy.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
            return true;
        }
        return false;
    }

    /**
     * EAT keeps going while the entity's eating flag stays set. finishEatingAndEjectToPrimary
     * clears that flag, which ends the goal.
     */
    @Override
    public boolean canContinueToUse() {
        // While eating, continue until the eating state ends (finish -> eject -> back to RUN).
        if (phase == Phase.EAT) return heavy.isEatingSandvich();

        // Being healed, a slot change away from secondary or an expired timeout ends the retreat
        // early.
        if (phase == Phase.RUN) {
            if (heavy.isBeingHealed()) return false;
            if (heavy.getActiveSlot() != MercEntity.WeaponSlot.SECONDARY) return false;
            return runTimeout > 0;
        }

        return false;
    }

    @Override
    public void start() {
        targetRunPos = null;
        eatTicksLeft = 0;
        runTimeout = 50; // ~2.5s
        ejectAtTick = 0;
        // tick clears the trigger again every tick, so the Heavy holds fire for the whole goal.
        heavy.setCombatTrigger(false);

        LivingEntity t = heavy.getTarget();
        if (t != null && heavy.isValidCombatTarget(t)) {
            phase = Phase.RUN;
            pickRunAwayPoint();
        } else {
            startEating();
        }
    }

    @Override
    public void stop() {
        heavy.getNavigation().stop();
        heavy.setSandvichEatingTicks(0);

        eatSfxAtTick = -1;
        eatSfxPlayed = false;
    }

    @Override
    public void tick() {
        heavy.setCombatTrigger(false);

        if (phase == Phase.RUN) {
            LivingEntity t = heavy.getTarget();
            if (t == null || !heavy.isValidCombatTarget(t)) {
                heavy.getNavigation().stop();
                startEating();
                return;
            }

            // A null run point never counts as arrived, so only the timeout can end RUN then.
            boolean arrived = (targetRunPos != null) && heavy.position().distanceToSqr(targetRunPos) <= ARRIVE_DIST_SQR;

            // Short-circuit: arriving skips the decrement.
            if (arrived || (--runTimeout <= 0)) {
                heavy.getNavigation().stop();
                startEating();
                return;
            }

            // Picks a new point when the path finished or none could be built, for example when
            // the point is unreachable.
            if (heavy.getNavigation().isDone() || heavy.getNavigation().getPath() == null) {
                pickRunAwayPoint();
            }

            heavy.getLookControl().setLookAt(t, 360f, 360f);
        } else {
            // The deadlines from startEating are absolute game times, so they compare directly
            // with now.
            long now = heavy.level().getGameTime();

            // Delayed eat SFX (1s after start)
            if (!eatSfxPlayed && eatSfxAtTick > 0 && now >= eatSfxAtTick) {
                if (!heavy.level().isClientSide) {
                    heavy.level().playSound(null,
                            heavy.blockPosition(),
                            ModSounds.HEAVY_SANDVICH_EAT.get(),
                            SoundSource.NEUTRAL,
                            0.50f,
                            1.00f);
                }
                eatSfxPlayed = true;
            }

            // End of eating -> eject to PRIMARY
            if (ejectAtTick > 0 && now >= ejectAtTick) {
                // The deadline is 80 game ticks after startEating. It ends eating by game time,
                // independent of eatTicksLeft.
                finishEatingAndEjectToPrimary();
                return;
            }

            // Heal 10 health three times, every 0.5s
            if (eatTicksLeft > 0) {
                eatTicksLeft--;
                heavy.setSandvichEatingTicks(eatTicksLeft);

                // eatTicksLeft starts at 80, so the first decrement gives elapsed 1. Healing lands
                // at elapsed 10, 20 and 30, which is 30 health in the first 1.5 s.
                int elapsed = EAT_DURATION_TICKS - eatTicksLeft;
                if (elapsed == 10 || elapsed == 20 || elapsed == 30) {
                    heavy.heal(10.0f);
                }
            }
        }
    }

    private void startEating() {
        phase = Phase.EAT;

        eatTicksLeft = EAT_DURATION_TICKS;
        heavy.setSandvichEatingTicks(eatTicksLeft);

        // Ensure the state is active
        heavy.setEatingSandvich(true);

        // End-of-eat timing + eat SFX timing
        ejectAtTick = heavy.level().getGameTime() + EAT_DURATION_TICKS;
        // Twenty ticks after eating starts, which is the 1 s delay tick waits for.
        eatSfxAtTick = heavy.level().getGameTime() + 20; // 1s
        eatSfxPlayed = false;

        // Start cooldown
        heavy.setSandvichCooldown(COOLDOWN_TICKS);

        heavy.getNavigation().stop();
    }

    /**
     * Setting the primary slot at the end makes the RUN check in canContinueToUse fail, so the
     * goal stops rather than retreating again.
     */
    private void finishEatingAndEjectToPrimary() {
        // Clear runtime
        phase = Phase.RUN;
        eatTicksLeft = 0;
        ejectAtTick = 0;
        eatSfxAtTick = -1;
        eatSfxPlayed = false;
        heavy.setSandvichEatingTicks(0);

        // Stop the eating state
        heavy.setEatingSandvich(false);

        // Switch back to primary at the end of eating
        heavy.setActiveSlot(MercEntity.WeaponSlot.PRIMARY);
    }

    private void pickRunAwayPoint() {
        LivingEntity t = heavy.getTarget();
        if (t == null || !heavy.isValidCombatTarget(t)) {
            targetRunPos = null;
            return;
        }

        // Looks for land within 12 blocks horizontally and 6 vertically, away from the target. The
        // fallback is a point 12 blocks opposite the current view direction.
        Vec3 run = LandRandomPos.getPosAway(heavy, (int) RUN_RADIUS, 6, t.position());
        if (run == null) {
            run = heavy.getViewVector(1.0F).scale(-RUN_RADIUS).add(heavy.position());
        }

        targetRunPos = run;
        if (targetRunPos != null) {
            heavy.getNavigation().moveTo(targetRunPos.x, targetRunPos.y, targetRunPos.z, 1.0D);
        }
    }

    /**
     * While eating, higher-priority goals cannot preempt this one.
     */
    @Override
    public boolean isInterruptable() {
        // Never interrupt while eating
        return phase != Phase.EAT;
    }
}
