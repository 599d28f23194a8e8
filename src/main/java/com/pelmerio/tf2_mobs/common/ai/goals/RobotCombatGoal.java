package com.pelmerio.tf2_mobs.common.ai.goals;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotMercEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * CombatGoal variant that scales the per-slot distance thresholds and the aim turn speed
 * by the robot's multipliers.
 */
public class RobotCombatGoal<T extends RobotMercEntity> extends CombatGoal<T> {

    /**
     * Each distance may be null; a null threshold is passed through unscaled, so a multiplier can
     * never turn a missing phase into a real one.
     */
    public RobotCombatGoal(
            T merc,
            @Nullable Double rangedProjectileStartFireDistance,
            @Nullable Double rangedProjectileApproachUntilDistance,
            @Nullable Double rangedProjectileBackpedalFromDistance,
            @Nullable Double rangedProjectileSecondaryStartFireDistance,
            @Nullable Double rangedProjectileSecondaryApproachUntilDistance,
            @Nullable Double rangedProjectileSecondaryBackpedalFromDistance
    ) {
        super(
                merc,
                rangedProjectileStartFireDistance,
                rangedProjectileApproachUntilDistance,
                rangedProjectileBackpedalFromDistance,
                rangedProjectileSecondaryStartFireDistance,
                rangedProjectileSecondaryApproachUntilDistance,
                rangedProjectileSecondaryBackpedalFromDistance
        );
    }

    @Override
    protected Distances readSlotDistancesFor(MercEntity.WeaponSlot slot) {
        // Scaling runs before the ammo check, so a locked slot still backpedals from the
        // robot-scaled distance rather than the base one.
        Distances d = super.readSlotDistancesFor(slot);

        // Scale each phase by the robot's per-slot multiplier.
        d = new Distances(
                scale(d.startFire(), merc.robotStartFireDistanceMultiplier(slot)),
                scale(d.approachUntil(), merc.robotApproachDistanceMultiplier(slot)),
                scale(d.backpedalFrom(), merc.robotBackpedalDistanceMultiplier(slot))
        );

        // A slot locked out of ammo neither fires nor approaches; only backpedalling remains.
        if (merc.shouldLockWeaponOutOfAmmo(slot)) {
            // Null start-fire and approach values mean the slot never opens fire and never closes
            // in.
            return new Distances(null, null, d.backpedalFrom());
        }

        return d;
    }

    /**
     * This reads the active slot, not the slot the distances came from, so it still blocks firing
     * when the distances were read for another slot.
     */
    @Override
    protected boolean computeShouldFire(Distances dists, double distance, boolean hasLOS, boolean keepByGrace) {
        // Never fire with an active weapon that is locked out of ammo.
       if (merc.shouldLockWeaponOutOfAmmo(merc.getActiveSlot())) return false;
        return super.computeShouldFire(dists, distance, hasLOS, keepByGrace);
    }

    @Nullable
    private Double scale(@Nullable Double value, double multiplier) {
        // A multiplier of 0 turns a set threshold into 0.0, which is kept as a value rather than
        // becoming null.
        return value == null ? null : value * multiplier;
    }

    @Override
    protected void updateAimAndSyncBody(Vec3 focusPos, boolean hasLOS, double distance) {
        // Turn toward the focus position with a capped step per tick, faster while we have LOS.
        Vec3 eye = merc.m_146892_();
        Vec3 delta = focusPos.m_82546_(eye);
        double dx = delta.f_82479_;
        double dy = delta.f_82480_;
        double dz = delta.f_82481_;
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // Straight above or below the target the horizontal length is near zero; the floor keeps
        // the pitch math finite and pins pitch near plus or minus 90.
        if (horizontal < 1.0e-6) horizontal = 1.0e-6;

        // The atan2 result is turned into degrees, then shifted by 90 so that facing +Z gives a
        // yaw of 0.
        float targetYaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
        float targetPitch = (float) -(Mth.m_14136_(dy, horizontal) * (180.0 / Math.PI));

        float updatedYaw;
        float updatedPitch;
        float turnMult = merc.robotAimTurnMultiplier();

        if (hasLOS) {
            // Turn speed is capped by the robot's aim turn multiplier.
            float maxYawStep = 24f * turnMult;
            // With a multiplier of 0.5 the caps become 12 degrees of yaw and 18 of pitch per tick.
            float maxPitchStep = 36f * turnMult;
            updatedYaw = Mth.m_14148_(merc.m_146908_(), targetYaw, maxYawStep);
            updatedPitch = Mth.m_14148_(merc.m_146909_(), targetPitch, maxPitchStep);
        } else {
            // Slower movement when out of sight.
            float maxYawStep = 12f * turnMult;
            // These are half the in-sight yaw cap and two thirds of the in-sight pitch cap, for
            // the same multiplier.
            float maxPitchStep = 24f * turnMult;
            updatedYaw = Mth.m_14148_(merc.m_146908_(), targetYaw, maxYawStep);
            updatedPitch = Mth.m_14148_(merc.m_146909_(), targetPitch, maxPitchStep);
        }

        // Prevent flipping upside down from wide angles.
        updatedPitch = Mth.m_14036_(updatedPitch, -89.0F, 89.0F);

        merc.m_146922_(updatedYaw);
        merc.m_146926_(updatedPitch);
        // A yaw cap of 0 and a pitch cap of 360 are passed to the look control along with the
        // focus point.
        merc.m_21563_().m_24950_(focusPos.f_82479_, focusPos.f_82480_, focusPos.f_82481_, 0.0F, 360.0F);

        // Keep body and head rotations (current and previous) in line with the new yaw.
        merc.f_20883_ = updatedYaw;
        merc.f_20885_ = updatedYaw;
        // The previous-tick values are set equal to the current ones, so the body and head snap to
        // the new yaw with no eased turn between frames.
        merc.f_20884_ = merc.f_20883_;
        merc.f_20886_ = merc.f_20885_;
    }
}
