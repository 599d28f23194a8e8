/*
 * Maps a flare projectile to its GeckoLib resources. Every flare uses the same geometry, the skin
 * is chosen by team on each lookup, and no animation file is named.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class FlareProjectileModel extends GeoModel<FlareProjectileEntity> {
    /**
     * Namespace for the three resource paths below.
     */
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL   = ResourceLocation.fromNamespaceAndPath(MODID, "geo/flare.geo.json");
    private static final ResourceLocation TEX_RED = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_flare.png");
    private static final ResourceLocation TEX_BLU = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_flare.png");

    @Override
    public ResourceLocation getModelResource(FlareProjectileEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(FlareProjectileEntity animatable) {
        // A true isBluTeam picks the blu skin and any other result gives red, so there is no
        // team-neutral texture.
        return animatable.isBluTeam() ? TEX_BLU : TEX_RED;
    }

    // Flare has no animations.
    @Override
    public ResourceLocation getAnimationResource(FlareProjectileEntity animatable) {
        return null;
    }
}
