/*
 * Gives GeckoLib the sticky bomb's shared geometry, a red or BLU texture chosen from the entity's
 * team on each lookup, and no animation file.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class StickyBombModel extends GeoModel<StickyBombEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/sticky_bomb.geo.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_sticky.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_sticky.png");

    @Override
    public ResourceLocation getModelResource(StickyBombEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StickyBombEntity animatable) {
        // Only a true isBluTeam picks the BLU texture; every other sticky bomb is drawn red.
        return animatable.isBluTeam() ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(StickyBombEntity animatable) {
        // Null names no animation file for this model, so the sticky bomb has no keyframed motion.
        return null;
    }
}
