/*
 * Tells GeckoLib which geometry, texture and animation file to use for a crossbow projectile. The
 * geometry is fixed, the skin is red or blu depending on the entity's team flag, and no animation
 * file is named.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * Model for {@link CrossbowProjectileEntity}.
 *
 * Geo + textures:
 *   geo/crossbow_syringe.geo.json
 *   textures/entity/red_c_syringe.png
 *   textures/entity/blu_c_syringe.png
 */
public class CrossbowSyringeModel extends GeoModel<CrossbowProjectileEntity> {

    /**
     * Namespace shared by the three resource paths below.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL    = ResourceLocation.fromNamespaceAndPath(MODID, "geo/crossbow_syringe.geo.json");
    private static final ResourceLocation TEX_RED  = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_c_syringe.png");
    private static final ResourceLocation TEX_BLU  = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_c_syringe.png");

    @Override
    public ResourceLocation getModelResource(CrossbowProjectileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(CrossbowProjectileEntity animatable) {
        // The team is checked on every call instead of being cached, so if isBluTeam changes, the
        // next lookup uses the other skin. A false result gives the red skin.
        return animatable.isBluTeam() ? TEX_BLU : TEX_RED;
    }

    /**
     * Return null — the bolt has no bone animations.
     */
    @Override
    public ResourceLocation getAnimationResource(CrossbowProjectileEntity animatable) {
        return null;
    }
}
