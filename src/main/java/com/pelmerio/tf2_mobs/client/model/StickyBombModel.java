package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for {@link StickyBombEntity}.
 *<p>
 *
 * Geo file: {@code sticky_bomb.geo.json}<br>
 *
 * Textures: {@code red_sticky.png} / {@code blu_sticky.png} depending on team.<br>
 *
 * No animations.
 */
public class StickyBombModel extends GeoModel<StickyBombEntity> {

    /**
     * Every resource path below is resolved under this namespace.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL   = new ResourceLocation(MODID, "geo/sticky_bomb.geo.json");
    private static final ResourceLocation TEX_RED = new ResourceLocation(MODID, "textures/entity/red_sticky.png");
    private static final ResourceLocation TEX_BLU = new ResourceLocation(MODID, "textures/entity/blu_sticky.png");

    @Override
    public ResourceLocation getModelResource(StickyBombEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(StickyBombEntity animatable) {
        // Any bomb that is not blu renders with the red texture.
        return animatable.isBluTeam() ? TEX_BLU : TEX_RED;
    }

    /**
     * Return null — the bomb has no bone animations.
     */
    @Override
    public ResourceLocation getAnimationResource(StickyBombEntity animatable) {
        // The sticky bomb has no animation file.
        return null;
    }
}
