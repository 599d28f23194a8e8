/*
 * Maps every living bread entity to one fixed geometry, texture and animation file, with no
 * per-instance or per-frame changes.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class LivingBreadModel extends GeoModel<LivingBreadEntity> {
    /**
     * Namespace shared by all three resource locations below.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/living_bread.geo.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/living_bread.png");
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/living_bread.animation.json");

    /**
     * All three getters ignore their argument.
     */
    @Override
    public ResourceLocation getModelResource(LivingBreadEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(LivingBreadEntity animatable) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(LivingBreadEntity animatable) { return ANIMS; }

}
