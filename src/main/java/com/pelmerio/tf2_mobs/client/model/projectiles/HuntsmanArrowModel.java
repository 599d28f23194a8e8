/*
 * Describes the Huntsman arrow to GeckoLib with one geometry and one texture for every entity and
 * no animation file. Each frame, setCustomAnimations toggles bones by name: the arrow bone is
 * forced visible and the flame bone follows the entity's flaming state, so one model covers both
 * lit and unlit arrows.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class HuntsmanArrowModel extends GeoModel<HuntsmanArrowEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/huntsman_arrow.geo.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/huntsman_arrow.png");
    private static final ResourceLocation FLAME_TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/flash_medium_small.png");

    @Override
    public ResourceLocation getModelResource(HuntsmanArrowEntity entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HuntsmanArrowEntity entity) {
        return TEXTURE;
    }

    /**
     * Not a GeckoLib override; it returns the single flame texture whatever entity is passed.
     */
    public ResourceLocation getFlameTextureResource(HuntsmanArrowEntity entity) {
        return FLAME_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HuntsmanArrowEntity animatable) {
        return null;
    }

    @Override
    public void setCustomAnimations(HuntsmanArrowEntity animatable, long instanceId, AnimationState<HuntsmanArrowEntity> animationState) {
        // Always show the arrow
        GeoBone arrow = this.getAnimationProcessor().getBone("Arrow");
        // getBone returns null when the geometry has no bone with exactly that name, so the bone
        // is only touched when it exists.
        if (arrow != null) {
            arrow.setHidden(false);
        }

        // Control visibility of the flame based on isFlamingArrow status
        GeoBone flame = this.getAnimationProcessor().getBone("flame");
        if (flame != null) {
            // Hidden is the inverse of the flag and is set again every frame, so a change in the
            // flaming state shows up on the next frame drawn.
            flame.setHidden(!animatable.isFlamingArrow());
        }
    }
}
