package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotHeavyEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for the Robot Heavy.
 *
 * <h3>Custom animations applied here (not in .animation.json)</h3>
 * <ul>
 *   <li><b>Barrel spin</b> — {@code gun_barrel} Z-axis rotation from
 *       {@link RobotHeavyEntity#getBarrelSpinAngleRad()}</li>
 *   <li><b>Muzzle flash visibility</b> — hidden/unhidden from
 *       {@link RobotHeavyEntity#isFiringActiveClient()}</li>
 *   <li><b>Head look</b> — {@code HeadPivot} Y and X rotation taken
 *       from {@code DataTickets.ENTITY_MODEL_DATA} (netHeadYaw / headPitch).</li>
 *   <li><b>Engine jitter</b> — alternating position nudge on the torso and
 *       head every other two ticks while the entity is alive.</li>
 * </ul>
 */
public class RobotHeavyModel extends GeoModel<RobotHeavyEntity> {

    /**
     * Every resource path below is resolved under this namespace.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL     = new ResourceLocation(MODID, "geo/robot_heavy.geo.json");
    private static final ResourceLocation ANIMS     = new ResourceLocation(MODID, "animations/heavy.animation.json");
    private static final ResourceLocation TEX       = new ResourceLocation(MODID, "textures/entity/robot_heavy.png");

    // ── Resource location overrides ───────────────────────────────────────────

    @Override
    public ResourceLocation getModelResource(RobotHeavyEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(RobotHeavyEntity animatable) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(RobotHeavyEntity animatable) { return ANIMS; }

    // ── Custom per-frame animation overrides ──────────────────────────────────

    @Override
    public void setCustomAnimations(RobotHeavyEntity animatable, long instanceId,
                                     AnimationState<RobotHeavyEntity> state) {
        // Run any normal JSON-driven bone animations first
        super.setCustomAnimations(animatable, instanceId, state);

        // The super call has already applied the JSON animations, so values set below win over any
        // keyframes on these bones.
        AnimationProcessor<RobotHeavyEntity> proc = getAnimationProcessor();

        // ── Minigun root: always visible ──────────────────────────────────────
        CoreGeoBone gunBone = proc.getBone("weapon_minigun");
        if (gunBone != null) gunBone.setHidden(false);

        // ── gun_barrel: spin angle from the entity ────────────────────────────
        CoreGeoBone barrel = proc.getBone("gun_barrel");
        if (barrel != null) {
            // The angle is supplied in radians and replaces any keyframed Z rotation on the
            // barrel.
            barrel.setRotZ(animatable.getBarrelSpinAngleRad());
        }

        // ── muzzle_flash: visible only while firing ───────────────────────────
        CoreGeoBone flash = proc.getBone("muzzle_flash");
        if (flash != null) {
            flash.setHidden(!animatable.isFiringActiveClient());
        }

        // ── HeadPivot: yaw + pitch from ENTITY_MODEL_DATA ────────────────────
        // Degrees are converted to radians.
        CoreGeoBone headPivot = proc.getBone("HeadPivot");
        if (headPivot != null) {
            // 0.017453292 is pi/180, which converts degrees to radians. For example, a 90 degree
            // yaw becomes about 1.5708 rad.
            EntityModelData emd = state.getData(DataTickets.ENTITY_MODEL_DATA);
            headPivot.setRotY(emd.netHeadYaw()  * 0.017453292F);
            headPivot.setRotX(emd.headPitch()   * 0.017453292F);
        }

        // ── Engine jitter ─────────────────────────────────────────────────────
        // Only applied when the entity is alive.
        applyEngineJitter(animatable, state);
    }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Applies a subtle engine-vibe position nudge to the torso and head bones.
     *
     * The nudge alternates between an offset and zero every two ticks so the
     * model bounces up and back down rather than drifting continuously.
     * Returns early if the entity is dead.
     */
    private void applyEngineJitter(RobotHeavyEntity animatable, AnimationState<RobotHeavyEntity> state) {
        // When m_6084_ returns false, no position offsets are written this frame.
        if (!animatable.m_6084_())        return;

        // Alternate nudge direction each two-tick window so there's a bounce.
        boolean upPhase = (animatable.f_19797_ >> 1 & 1) == 0;
        // Because >> binds tighter than &, this tests bit 1 of f_19797_. Values 0 and 1 give the
        // nudge, 2 and 3 give zero, 4 and 5 give the nudge again, and so on.
        float nudge     = upPhase ? engineJitterAmount(animatable) : 0f;

        // Apply a tiny Y-axis position offset via the torso and head bones.
        AnimationProcessor<RobotHeavyEntity> proc = getAnimationProcessor();
        CoreGeoBone body = proc.getBone("torso");
        if (body != null) body.setPosY(nudge);

        // HeadPivot receives the same offset as the torso, so the head moves in step with the
        // body.
        CoreGeoBone head = proc.getBone("HeadPivot");
        if (head != null) head.setPosY(nudge);
    }

    /** Returns a small Y offset for the jitter. */
    private float engineJitterAmount(RobotHeavyEntity animatable) {
        // Giant robots jitter slightly less.
        return animatable.isGiantRobot() ? 0.07f : 0.10f;
    }
}
