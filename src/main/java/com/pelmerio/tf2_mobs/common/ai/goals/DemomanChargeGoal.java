/*
 * Drives a demoman's shield charge at its current target. canUse checks the offhand shield, the
 * target and the charge rules in CharginTargeEvents. start turns on free aim, turns toward the
 * target and starts the charge. The goal then runs for as long as CharginTargeEvents reports the
 * demoman charging. The retryCooldown counter, set after a failed start or after any stop, holds
 * off the next attempt.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeEvents;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeItem;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;

import java.util.EnumSet;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

public class DemomanChargeGoal<T extends AbstractDemomanEntity> extends Goal {
    private final T demoman;
    /**
     * Number of canUse polls to refuse before another attempt: 20 after a failed start, 10 after
     * stop.
     */
    private int retryCooldown = 0;

    public DemomanChargeGoal(T demoman) {
        this.demoman = demoman;
        this.setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!demoman.isAlive()) return false;

        if (retryCooldown > 0) {
            // The counter drops here rather than in tick, so the wait is counted in canUse calls;
            // a value of 10 makes the next ten polls return false.
            retryCooldown--;
            return false;
        }
        if (CharginTargeEvents.isCharging(demoman)) return false;
        if (!demoman.hasKnightShieldOffhand()) return false;

        LivingEntity target = demoman.getTarget();
        if (target == null || !target.isAlive()) return false;
        if (!demoman.isValidCombatTarget(target)) return false;

        ItemStack stack = demoman.getOffhandItem();
        return CharginTargeEvents.canDemomanUseCharge(demoman, target, stack);
    }

    @Override
    public boolean canContinueToUse() {
        return demoman.isAlive() && CharginTargeEvents.isCharging(demoman);
    }

    @Override
    public void start() {
        LivingEntity target = demoman.getTarget();
        if (target == null) return;

        ItemStack stack = demoman.getOffhandItem();
        if (!(stack.getItem() instanceof CharginTargeItem)) return;

        // Free aim is switched on before the initial turn and switched off only in stop, so it
        // stays on for the whole charge.
        if (demoman.getMoveControl() instanceof FreeAimMoveControl c) {
            c.setFreeAim(true);
        }

            CharginTargeEvents.faceChargeTargetSlow(demoman, target, 10f, 10f);

        // On success the shield gets a 240-tick cooldown and pathing is halted. On failure nothing
        // is set on the stack, and retryCooldown delays the next try.
        if (CharginTargeEvents.startCharge(demoman, stack)) {
                CharginTargeItem.setCooldown(stack, demoman.level(), 240);
                demoman.getNavigation().stop();
        } else {

            retryCooldown = 20;
        }
    }

    @Override
    public void tick() {
        LivingEntity target = demoman.getTarget();

        // Navigation is stopped on every tick so path following cannot move the demoman during the
        // charge.
        demoman.getNavigation().stop();

        if (target != null && target.isAlive()) {

            // Facing during the charge uses smaller step values, 8 instead of the 10 used at
            // start.
            CharginTargeEvents.faceChargeTargetSlow(demoman, target, 8f, 8f);
        }
    }

    @Override
    public void stop() {
        if (demoman.getMoveControl() instanceof FreeAimMoveControl c) {
            c.setFreeAim(false);
        }

        demoman.getNavigation().stop();

        // Stopping sets a 10-poll pause even after a successful charge, so charges cannot chain
        // back to back.
        retryCooldown = 10;
    }
}
