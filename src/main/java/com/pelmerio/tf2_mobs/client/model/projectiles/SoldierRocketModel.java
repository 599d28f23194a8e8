/*
 * Draws the soldier rocket with a fixed geometry and texture and no animation file; each frame
 * setCustomAnimations rolls the Rocket bone around Z at a rate set by the entity's age.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SoldierRocketModel extends GeoModel<SoldierRocketEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/soldier_rocket.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/rocket.png");

    @Override
    public ResourceLocation getModelResource(SoldierRocketEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SoldierRocketEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SoldierRocketEntity animatable) {
        return null;
    }

    @Override
    public void setCustomAnimations(SoldierRocketEntity animatable, long instanceId, AnimationState<SoldierRocketEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        GeoBone rocket = this.getAnimationProcessor().getBone("Rocket");
        // Without a bone named Rocket in the geometry there is nothing to roll, so the method
        // stops.
        if (rocket == null) return;
        float timer = animatable.tickCount + state.getPartialTick();
        // This gives 0.1π radians per tick, half the sentry rocket's rate: a full turn takes 20
        // ticks, so tick 10 with partial tick 0 gives π.
        timer *= 0.1f;
        rocket.setRotZ((float) (timer * Math.PI));
    }
}
