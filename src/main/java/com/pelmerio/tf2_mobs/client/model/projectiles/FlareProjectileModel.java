/*
 * Supplies GeckoLib with the flare projectile's shared geometry, a red or BLU texture chosen from
 * the entity's team on each lookup, and no animation file.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FlareProjectileModel extends GeoModel<FlareProjectileEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/flare.geo.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_flare.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_flare.png");

    @Override
    public ResourceLocation getModelResource(FlareProjectileEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FlareProjectileEntity object) {
        // Any entity not on BLU falls back to the red texture, so red is the default.
        return object.isBluTeam() ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(FlareProjectileEntity animatable) {
        // Returning null names no animation file for this model, so nothing keyframed is loaded
        // for flares.
        return null;
    }
}
