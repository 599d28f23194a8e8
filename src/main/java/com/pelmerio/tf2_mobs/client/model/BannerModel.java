/*
 * GeckoLib model for team banners carried by merc entities. Every banner shares one geometry and
 * one animation file, and only the texture changes with the owner's team.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class BannerModel<T extends MercEntity & GeoAnimatable>
        extends GeoModel<T> {

    /**
     * This namespace prefixes every resource path below.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/team_banner.geo.json");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/team_banner.animation.json");

    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_banner.png");

    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_banner.png");

    @Override
    public ResourceLocation getModelResource(T entity) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T entity) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(T entity) {
        // Any team result other than BLU, null included, falls through to the red texture.
        return Tf2Teams.getTeam(entity) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }
}
