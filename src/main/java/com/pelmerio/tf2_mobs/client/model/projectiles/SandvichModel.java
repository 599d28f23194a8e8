/*
 * Renders the thrown sandvich through GeckoLib with fixed geometry, texture and animation files,
 * then layers a spin driven by code on top. setCustomAnimations first lets the base class do its
 * own processing, then turns the sandwich bone about the Y axis from the entity's age, so the spin
 * needs nothing in the animation file.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SandvichModel extends GeoModel<SandvichEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/sandwich.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/sandwich.animation.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/sandwich.png");

    @Override
    public ResourceLocation getModelResource(SandvichEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SandvichEntity animatable) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SandvichEntity animatable) {
        return ANIMATION;
    }

    @Override
    public void setCustomAnimations(SandvichEntity animatable, long instanceId, AnimationState<SandvichEntity> animationState) {
        super.setCustomAnimations(animatable, instanceId, animationState);

        GeoBone sandwich = this.getAnimationProcessor().getBone("sandwich");
        // The spin is skipped when the geometry has no bone named sandwich.
        if (sandwich != null) {
            // Ticks per full turn: at 50 ticks per 2π radians, tickCount 25 with partial tick 0
            // gives π, a half turn.
            float spinDuration = 50.0f;
            // Adding the partial tick keeps the spin smooth on frames drawn between game ticks.
            float timer = animatable.tickCount + animationState.getPartialTick();
            sandwich.setRotY((timer / spinDuration) * (float) (2 * Math.PI));
        }
    }
}
