/*
 * Gives GeckoLib the jarate geometry, animation and texture files for any item that is also
 * animatable. Every lookup returns a fixed constant and ignores its argument.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class JarateItemModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/jarate.geo.json");
    /**
     * The mad milk model reads this same animation file, so changes here show on both items.
     */
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/jarate.animation.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/jarate.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return TEX;
    }
}
