package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Model for {@link SyringeProjectileEntity}.
 *
 * Uses two textures selected by the projectile's team:
 *   - Red: textures/entity/red_needle.png
 *   - Blu: textures/entity/blu_needle.png
 *
 * Geo file: geo/needle.geo.json
 */
public class NeedleModel extends GeoModel<SyringeProjectileEntity> {

    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL    = new ResourceLocation(MODID, "geo/needle.geo.json");
    private static final ResourceLocation TEX_RED  = new ResourceLocation(MODID, "textures/entity/red_needle.png");
    private static final ResourceLocation TEX_BLU  = new ResourceLocation(MODID, "textures/entity/blu_needle.png");

    @Override
    public ResourceLocation getModelResource(SyringeProjectileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SyringeProjectileEntity animatable) {
        return animatable.isBluTeam() ? TEX_BLU : TEX_RED;
    }

    /**
     * Return null — this projectile has no bone animations.
     */
    @Override
    public ResourceLocation getAnimationResource(SyringeProjectileEntity animatable) {
        return null;
    }
}
