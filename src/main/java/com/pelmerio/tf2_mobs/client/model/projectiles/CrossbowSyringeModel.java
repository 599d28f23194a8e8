/*
 * Tells GeckoLib how to draw the crossbow syringe projectile: one shared geometry file, a texture
 * picked per entity by team, and no animation file. The renderer asks these three getters for each
 * entity it draws, so the texture can differ between entities while the geometry stays the same.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class CrossbowSyringeModel extends GeoModel<CrossbowProjectileEntity> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/crossbow_syringe.geo.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_c_syringe.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_c_syringe.png");

    @Override
    public ResourceLocation getModelResource(CrossbowProjectileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CrossbowProjectileEntity animatable) {
        // Red is the default; only an entity whose isBluTeam is true gets the BLU texture.
        return animatable.isBluTeam() ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(CrossbowProjectileEntity animatable) {
        return null;
    }
}
