/*
 * Draws the sentry rocket projectile with one geometry and texture and no animation file, and
 * spins its Rockets bone around the Z axis each frame from the entity's age plus the partial tick.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class SentryRocketModel extends GeoModel<SentryRocketEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/sentry_rocket.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/sentry_rocket.png");

    @Override
    public ResourceLocation getModelResource(SentryRocketEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SentryRocketEntity object) {
        return TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(SentryRocketEntity animatable) {
        return null;
    }

    @Override
    public void setCustomAnimations(SentryRocketEntity animatable, long instanceId, AnimationState<SentryRocketEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        GeoBone rockets = this.getAnimationProcessor().getBone("Rockets");
        // There is nothing to spin when the geometry has no bone named Rockets, so the method
        // stops.
        if (rockets == null) return;

        // Spin the rockets around the Z axis
        float timer = animatable.tickCount + state.getPartialTick();
        // Scaling by 0.2 and then by π gives 0.2π radians per tick, one full turn every 10 ticks;
        // tick 5 with partial tick 0 lands at π, a half turn. The angle is not wrapped and keeps
        // growing with age.
        timer *= 0.2f;
        rockets.setRotZ((float) (timer * Math.PI));
    }
}
