package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.ai.FreeAimMoveControl;
import com.pelmerio.tf2_mobs.common.ai.StickyManager;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DemomanLike;

import java.util.EnumSet;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.phys.Vec3;

/**
 * Lay stickies via LMB on Secondary while out of combat.
 *
 * Simple loop:
 *  1) lock a random view direction,
 *  2) wait a bit,
 *  3) pulse attack a couple times,
 *  4) re-randomize and repeat.
 *
 * We enforce yaw/pitch every tick by setting the rotations directly and
 * pointing the look control the same way.
 */
public class PlantStickiesGoal<T extends AbstractDemomanEntity> extends Goal {

    private final T demo;

    /**
     * Volleys start only with at least this many shells in the Secondary clip; canContinueToUse
     * checks the same limit.
     */
    private final int minClipNeeded = 2;  // need at least 2 to start a volley
    /**
     * Counted through StickyManager per owner UUID; on the client it is always 0.
     */
    private final int maxStickies   = 8;  // cap
    private final int aimPauseTicks = 10; // short stabilization pause
    private final int triggerHoldTicks = 2; // hold click for a couple ticks

    // State
    private int stateTicks = 0;           // counts up during the pause
    private int triggerLeft = 0;          // countdown for trigger hold
    private int localFireCd = 0;

    private float desiredYaw   = 0f;
    private float desiredPitch = 0f;

    public PlantStickiesGoal(T demo) {
        this.demo = demo;
        // claim LOOK so vanilla LookAt/Melee won't touch rotations while we lay stickies
        setFlags(EnumSet.of(Flag.LOOK));
    }

    @Override
    public boolean canUse() {
        // Checked at runtime because the type bound does not ensure the DemomanLike interface.
        if (!(demo instanceof DemomanLike)) return false;

        // Do not lay stickies while in combat
        if (isInCombat()) return false;

        // must have enough shells and room left
        if (demo.getClipAmmo(MercEntity.WeaponSlot.SECONDARY) < minClipNeeded) return false;
        if (ownedStickyCount() >= maxStickies) return false;

        if (demo.isSpecialToggleOn()) return false;

        // Skip while the Knight loadout is active
        if (demo.isKnightLoadoutActive()) return false;
        // Only checked on start; the goal keeps running even if the raid position is later lost.
        if (!demo.hasReachedRaidPosition()) return false;
        return true;
    }

    @Override
    public boolean canContinueToUse() {
        if (demo == null) return false;

        // Cancel if combat just started
        if (isInCombat()) return false;

        if (demo.getClipAmmo(MercEntity.WeaponSlot.SECONDARY) < minClipNeeded) return false;
        if (ownedStickyCount() >= maxStickies) return false;

        if (demo.isKnightLoadoutActive()) return false;
        if (demo.isSpecialToggleOn()) return false;

        return true;
    }

    private int ownedStickyCount() {
        if (demo.level() instanceof ServerLevel sl) {
            return StickyManager.get(sl).getCount(demo.getUUID());
        }
        return 0;
    }

    /** True if we currently have a valid combat target. */
    private boolean isInCombat() {
        LivingEntity t = demo.getTarget();
        return t != null && demo.isValidCombatTarget(t);
    }

    @Override
    public void start() {
        // The goal holds only the LOOK flag, so movement goals may still path; tick() stops
        // navigation again each tick.
        demo.getNavigation().stop();
        demo.setCombatTrigger(false);

        // Make sure secondary is the active slot
        if (demo.getActiveSlot() != MercEntity.WeaponSlot.SECONDARY) {
            demo.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
        }

        stateTicks = 0;
        triggerLeft = 0;
        localFireCd = 0;

        // Free aim lets the set rotation stand without movement control turning the body back.
        if (demo.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(true);
        pickRandomView();
        enforceLook();
    }

    @Override
    public void stop() {
        demo.setCombatTrigger(false);
        if (demo.getMoveControl() instanceof FreeAimMoveControl c) c.setFreeAim(false);
    }

    @Override
    public void tick() {
        // Stop pathing each tick.
        if (!demo.getNavigation().isDone()) demo.getNavigation().stop();

        // Keep Secondary armed so LMB hits Secondary
        if (demo.getActiveSlot() != MercEntity.WeaponSlot.SECONDARY) {
            demo.setActiveSlot(MercEntity.WeaponSlot.SECONDARY);
        }

        // tick down the small gap after each pulse
        if (localFireCd > 0) localFireCd--;

        // We are in two alternating phases:
        //  A) stabilize/pause: show the look and count the pause
        //  B) fire pulse: hold attack for a few ticks, add spread by re-randomizing view
        if (stateTicks < aimPauseTicks) {
            // Pause phase: aimPauseTicks ticks of holding the look before any pulse, 10 ticks with
            // the current value.
            stateTicks++;
            demo.setCombatTrigger(false);
            enforceLook();
            return;
        }

        // When pause completes, do a brief attack pulse if allowed by local cooldown.
        if (localFireCd > 0) {
            // waiting out cooldown - hold the last view and do nothing
            demo.setCombatTrigger(false);
            enforceLook();
            return;
        }

        // Start a short attack pulse if not already holding
        if (triggerLeft == 0) {
            // The trigger is held for triggerHoldTicks consecutive ticks; with 2, the attack is
            // set on two ticks in a row.
            triggerLeft = triggerHoldTicks;
        }

        demo.setCombatTrigger(true); // tell the mob: we're attacking this tick
        // Re-assert the look in case click-handling code or other systems nudge it.
        enforceLook();

        // Count down the pulse; when it ends, set CD and re-randomize for variety
        triggerLeft--;
        if (triggerLeft == 0) {
            demo.setCombatTrigger(false);
            // The cooldown is at least 1 tick, and here it overlaps the pause restarted below,
            // which runs while localFireCd counts down.
            localFireCd = Math.max(1, demo.fireIntervalTicks(MercEntity.WeaponSlot.SECONDARY));
            pickRandomView();              // next segment: new look direction
            enforceLook();
            stateTicks = 0;                // restart pause phase to let it settle
        }
    }

    private void pickRandomView() {
        // Yaw offset is uniform in -180..180 around the current facing, so any horizontal
        // direction is possible.
        float yawOffset = demo.getRandom().nextFloat() * 360f - 180f;
        float baseYaw = demo.getYRot();
        desiredYaw = baseYaw + yawOffset;

        // Pitch is 0..60, which is level to downward in Minecraft's convention, so stickies land
        // near the mob; the clamp never changes this range.
        float pitchDown = demo.getRandom().nextFloat() * 60f;
        desiredPitch = Mth.clamp(pitchDown, -90f, 90f);
    }

    /**
     * Enforce yaw/pitch every tick: set all head/body tracked rotation fields
     * directly and point the look control in the same direction.
     */
    private void enforceLook() {
        // 1) Set head/torso direction directly
        demo.setYRot(desiredYaw);
        demo.setXRot(desiredPitch);
        demo.yBodyRot  = demo.getYRot();
        demo.yHeadRot  = demo.getYRot();
        // Previous-tick rotations are matched too, so the pose does not visibly snap between
        // frames.
        demo.yBodyRotO = demo.yBodyRot;
        demo.yHeadRotO = demo.yHeadRot;

        // 2) Also make vanilla LookControl *want* the same direction
        double cy = Math.cos(Math.toRadians(desiredYaw));
        double sy = Math.sin(Math.toRadians(desiredYaw));
        double cp = Math.cos(Math.toRadians(-desiredPitch));
        double sp = Math.sin(Math.toRadians(-desiredPitch));

        // Minecraft look vector: yaw 0 faces +Z and positive pitch faces down, which is why pitch
        // is negated here.
        Vec3 forward = new Vec3(-sy * cp, sp, cy * cp).normalize();
        Vec3 eye = demo.getEyePosition();
        // An 8-block look point gives LookControl a far enough target that its angle is stable.
        Vec3 lookPoint = eye.add(forward.scale(8.0));

        demo.getLookControl().setLookAt(
                lookPoint.x,
                lookPoint.y,
                lookPoint.z,
                360f, // no vanilla yaw clamp
                360f  // no vanilla pitch clamp
        );
    }
}
