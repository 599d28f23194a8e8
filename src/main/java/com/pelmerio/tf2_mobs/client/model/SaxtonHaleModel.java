/*
 * Supplies fixed GeckoLib resources for the Saxton Hale boss and adds two procedural rotations on
 * each frame after the base animation pass. The head pivot follows the entity's look yaw and
 * pitch. The body pivot tilts toward the direction of travel only during a sweep's release phase,
 * and otherwise eases back toward level.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Model binding for the Saxton Hale boss.
 *
 * Supplies Geckolib resources and applies procedural head-look rotation
 * and body tilt during the sweep release.
 */
public class SaxtonHaleModel<T extends SaxtonHaleEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/saxton_hale.geo.json");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/saxton_hale.animation.json");

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/saxton_hale.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return TEX;
    }

    @Override
    public void setCustomAnimations(T saxton, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(saxton, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        GeoBone head = processor.getBone("HeadPivot");
        if (head != null) {
            EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // Model data angles are in degrees and bone rotations take radians, hence the
            // conversion.
            head.setRotY(data.netHeadYaw() * Mth.DEG_TO_RAD);
            head.setRotX(data.headPitch() * Mth.DEG_TO_RAD);
        }

        // ----- FLIGHT PITCH TILT (Body pivot) -----
        GeoBone body = processor.getBone("BodyPivot");
        // A missing body bone ends the method here, after the head rotation has already been
        // applied.
        if (body == null) return;
        // Tilt applies only while the sweep timer is running and the sweep phase is RELEASE.
        boolean launching = saxton.getSweepAnimTicksClient() > 0
                && saxton.getSweepAnimClient() == SaxtonHaleEntity.SweepAnim.RELEASE;
        float targetPitch = 0.0F;

        //Calculate flight tilt
        if (launching) {
            // Pitch from the movement direction
            Vec3 v = saxton.getDeltaMovement();
            double horizontal = Math.sqrt(v.x * v.x + v.z * v.z);
            double vy = v.y;

            // Counts as level when on the ground, when vertical speed is under 0.03, or when
            // horizontal speed is under 0.08, so those cases leave the target at zero.
            boolean grounded = saxton.onGround()
                    || Math.abs(vy) < 0.03
                    || horizontal < 0.08;

            if (!grounded) {
                // Nose up when going up (vy +), down when going down (vy -)
                targetPitch = (float) Math.atan2(vy, horizontal);
                targetPitch = Mth.clamp(targetPitch, -1.5707964F, 1.5707964F); // +/-90 deg
            }
        }

        float current = body.getRotX();
        // This blends from the bone's current rotation, covering 25% of the gap while launching
        // and 35% otherwise. For example, 0.4 toward a target of 0 becomes 0.26 in one frame.
        float lerp = launching ? 0.25F : 0.35F;
        body.setRotX(Mth.lerp(lerp, current, targetPitch));
    }
}
