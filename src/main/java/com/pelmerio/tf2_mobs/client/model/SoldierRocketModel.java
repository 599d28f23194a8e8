/*
 * Gives GeckoLib a fixed geometry and texture for the soldier rocket and names no animation file.
 * Each frame it rolls the Rocket bone around Z at a rate driven by f_19797_ plus the partial tick.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class SoldierRocketModel extends GeoModel<SoldierRocketEntity> {

    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL   = new ResourceLocation(MODID, "geo/soldier_rocket.geo.json");
    private static final ResourceLocation TEX     = new ResourceLocation(MODID, "textures/entity/rocket.png");

    @Override
    public ResourceLocation getModelResource(SoldierRocketEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(SoldierRocketEntity animatable) { return TEX; }

    // Rocket has no animations; skip JSON load.
    @Override
    public ResourceLocation getAnimationResource(SoldierRocketEntity animatable) { return null; }

    @Override
    public void setCustomAnimations(SoldierRocketEntity animatable, long instanceId,
                                    AnimationState<SoldierRocketEntity> state) {
        // The parent logic runs first, and the roll below is set after it.
        super.setCustomAnimations(animatable, instanceId, state);

        AnimationProcessor<SoldierRocketEntity> proc = getAnimationProcessor();
        CoreGeoBone root = proc.getBone("Rocket");
        if (root != null) {

            // Roll around Z driven by entity age + partial tick.
            float t   = (animatable.f_19797_ + state.getPartialTick()) * 0.1f;
            // t counts half-turns. For example, f_19797_ of 5 with a partial tick of 0 gives t =
            // 0.5 and rad ≈ 1.571, a quarter turn, so a full turn takes 20 units of f_19797_. The
            // angle is not wrapped.
            float rad = (float) (t * Math.PI);
            root.setRotZ(rad);

        }
    }
}
