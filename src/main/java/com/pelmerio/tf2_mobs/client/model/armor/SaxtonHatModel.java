/*
 * Supplies GeckoLib with the geometry, texture and animation files for the Saxton hat when it is
 * worn as armor. Each lookup ignores the item passed in and returns the same constant, so every
 * worn hat looks and animates the same.
 */
package com.pelmerio.tf2_mobs.client.model.armor;

import com.pelmerio.tf2_mobs.common.item.SaxtonHatItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class SaxtonHatModel extends GeoModel<SaxtonHatItem> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/saxton_hat.geo.json");
    /**
     * The texture lives under textures/armor and is the same file the item model for the hat uses.
     */
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/armor/saxton_hat.png");
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/saxton_hat.animation.json");

    @Override
    public ResourceLocation getModelResource(SaxtonHatItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(SaxtonHatItem animatable) {
        return TEX;
    }

    @Override
    public ResourceLocation getAnimationResource(SaxtonHatItem animatable) {
        return ANIMS;
    }
}
