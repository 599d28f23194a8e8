/*
 * Lets a mob holding a Chargin' Targe item in either hand charge at its current target. canUse
 * asks CharginTargeEvents whether a charge is allowed, and only when the mob is not already
 * charging. start repaths to the target, snaps the mob to face it and starts the charge, putting a
 * cooldown on the stack if that succeeds. The goal keeps running only while CharginTargeEvents
 * reports the mob as charging, so that class decides when the charge ends; stop then clears
 * navigation.
 */
package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeEvents;
import com.pelmerio.tf2_mobs.common.item.chargin_targe.CharginTargeItem;

import java.util.EnumSet;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.item.ItemStack;

public class CharginTargeMobChargeGoal extends Goal {

    private final Mob mob;

    public CharginTargeMobChargeGoal(Mob mob) {
        this.mob = mob;
        // MOVE and LOOK keep other goals that claim those flags from steering the mob during a
        // charge.
        this.setFlags(EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        if (!mob.isAlive()) return false;
        // Refuses to start a second charge while one is still running.
        if (CharginTargeEvents.isCharging(mob)) return false;

        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return false;

        ItemStack stack = findEquippedTarge();
        if (stack.isEmpty()) return false;

        return CharginTargeEvents.canMobUseCharge(mob, target, stack);
    }

    @Override
    public boolean canContinueToUse() {
        if (!mob.isAlive()) return false;
        // The goal's lifetime is tied to the charge state kept by CharginTargeEvents, not to
        // anything stored here.
        if (!CharginTargeEvents.isCharging(mob)) return false;

        LivingEntity target = mob.getTarget();
        return target != null && target.isAlive();
    }

    @Override
    public void start() {
        LivingEntity target = mob.getTarget();
        if (target == null) return;

        ItemStack stack = findEquippedTarge();
        if (stack.isEmpty()) return;

        // Reset current navigation, then path straight at the target
        mob.getNavigation().stop();
        mob.getNavigation().moveTo(target, 1.0D);

        // Face the target once at start
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);
        // setLookAt turns the head gradually, so faceTargetNow also snaps every rotation at once.
        faceTargetNow(mob, target);

        if (CharginTargeEvents.startCharge(mob, stack)) {
            // The cooldown is set only when startCharge reports that a charge actually began.
            CharginTargeItem.setCooldown(stack, mob.level(), 240);
        }
    }

    @Override
    public void tick() {
        LivingEntity target = mob.getTarget();
        if (target == null || !target.isAlive()) return;

        // Keep looking at them so it's visibly "committing"
        mob.getLookControl().setLookAt(target, 30.0F, 30.0F);

        // Repathing every tick follows a target that keeps moving.
        mob.getNavigation().moveTo(target, 1.0D);

        // Keep facing them during the charge
        faceTargetNow(mob, target);
    }

    @Override
    public void stop() {
        mob.getNavigation().stop();
    }

    /**
     * Sets both the current and previous yaw of the entity, body and head, so the turn shows
     * instantly with no interpolation from the old facing.
     */
    private static void faceTargetNow(Mob mob, LivingEntity target) {
        // Horizontal direction in XZ
        double dx = target.getX() - mob.getX();
        double dz = target.getZ() - mob.getZ();

        // If basically on top of target, don't do trig
        if (dx * dx + dz * dz < 1.0E-6) return;

        // Compute yaw that looks forward in Minecraft
        float yaw = (float) (Mth.atan2(dz, dx) * (180.0D / Math.PI)) - 90.0F;

        // Worked example: a target straight along +Z gives dx=0, dz=1, so atan2 is 90 degrees and
        // the yaw is 90-90=0, which faces +Z.
        mob.setYRot(yaw);
        mob.yRotO = yaw;
        mob.setYBodyRot(yaw);
        mob.yBodyRotO = yaw;
        mob.setYHeadRot(yaw);
        mob.yHeadRotO = yaw;

    }

    /**
     * The main hand is checked first; EMPTY means neither hand holds a targe, and callers bail out
     * on that.
     */
    private ItemStack findEquippedTarge() {
        ItemStack main = mob.getMainHandItem();
        if (main.getItem() instanceof CharginTargeItem) return main;

        ItemStack off = mob.getOffhandItem();
        if (off.getItem() instanceof CharginTargeItem) return off;

        return ItemStack.EMPTY;
    }
}
