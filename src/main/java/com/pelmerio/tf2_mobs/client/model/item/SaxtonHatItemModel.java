/*
 * Gives GeckoLib the files for drawing the Saxton hat as an item. The geometry, animation and
 * texture paths are the same as the armor model's, so the item and the worn hat share one set of
 * assets.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import com.pelmerio.tf2_mobs.common.item.SaxtonHatItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SaxtonHatItemModel extends GeoModel<SaxtonHatItem> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/saxton_hat.geo.json");
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/saxton_hat.animation.json");
    /**
     * The texture is read from textures/armor, not textures/item.
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/armor/saxton_hat.png");

    @Override
    public ResourceLocation getModelResource(SaxtonHatItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(SaxtonHatItem animatable) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(SaxtonHatItem animatable) {
        return TEX;
    }
}
