/*
 * Binds the Saxton airplane to one fixed geometry, animation and texture, and spins its two
 * propeller bones procedurally on each frame. The spin angle comes from the entity's age plus the
 * partial tick, so both propellers always share the same angle and it advances smoothly between
 * ticks.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Model definition for the Saxton Airplane entity.
 *
 * Uses GeckoLib to render the airplane geometry and animates both propellers
 * by rotating bones each frame.
 */
public class SaxtonAirplaneModel<T extends SaxtonAirplaneEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/saxton_plane.geo.json");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/saxton_plane.animation.json");

    private static final ResourceLocation TEX =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/saxton_plane.png");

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
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(animatable, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        GeoBone propeller1 = processor.getBone("propeller1");
        GeoBone propeller2 = processor.getBone("propeller2");

        // Age in ticks plus the render frame's fractional tick, so the angle stays continuous
        // between game ticks.
        float t = animatable.tickCount + state.getPartialTick();
        // Turns 1.8 radians per tick; for example, tickCount 10 with partial tick 0.5 gives 10.5 ×
        // 1.8 = 18.9.
        float angle = t * 1.8f;

        // The angle is absolute, computed fresh from time on each frame rather than added to the
        // previous rotation.
        if (propeller1 != null) propeller1.setRotZ(angle);
        if (propeller2 != null) propeller2.setRotZ(angle);
    }
}
