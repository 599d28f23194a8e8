/*
 * Gives GeckoLib the needle projectile's shared geometry, a red or BLU texture chosen from the
 * syringe entity's team each time it is asked, and no animation file.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class NeedleModel extends GeoModel<SyringeProjectileEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/needle.geo.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_needle.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_needle.png");

    @Override
    public ResourceLocation getModelResource(SyringeProjectileEntity object) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SyringeProjectileEntity object) {
        // Only a true isBluTeam selects the BLU texture; every other entity is drawn red.
        return object.isBluTeam() ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(SyringeProjectileEntity animatable) {
        // Null means no animation file is named for this model.
        return null;
    }
}
