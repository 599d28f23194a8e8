package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for {@link PipeBombEntity}.
 *
 * <p>Geo file: {@code pipe_grenade.geo.json}<br>
 * Texture: {@code red_pipe.png} or {@code blu_pipe.png} depending on team.<br>
 * No animations.
 */
public class PipeGrenadeModel extends GeoModel<PipeBombEntity> {

    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL   = new ResourceLocation(MODID, "geo/pipe_grenade.geo.json");
    private static final ResourceLocation TEX_RED = new ResourceLocation(MODID, "textures/entity/red_pipe.png");
    private static final ResourceLocation TEX_BLU = new ResourceLocation(MODID, "textures/entity/blu_pipe.png");

    @Override
    public ResourceLocation getModelResource(PipeBombEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(PipeBombEntity animatable) {
        return animatable.isBluTeam() ? TEX_BLU : TEX_RED;
    }

    /**
     * Return null — the bomb has no bone animations.
     */
    @Override
    public ResourceLocation getAnimationResource(PipeBombEntity animatable) {
        return null;
    }
}
