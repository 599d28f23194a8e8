/*
 * Supplies GeckoLib with the pipe grenade's shared geometry, a red or BLU texture picked from the
 * entity's team on each lookup, and no animation file.
 */
package com.pelmerio.tf2_mobs.client.model.projectiles;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class PipeGrenadeModel extends GeoModel<PipeBombEntity> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/pipe_grenade.geo.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_pipe.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_pipe.png");

    @Override
    public ResourceLocation getModelResource(PipeBombEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PipeBombEntity animatable) {
        // Red is the fallback: only an entity reporting isBluTeam true gets the BLU texture.
        return animatable.isBluTeam() ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(PipeBombEntity animatable) {
        // Returning null names no animation file for the pipe grenade.
        return null;
    }
}
