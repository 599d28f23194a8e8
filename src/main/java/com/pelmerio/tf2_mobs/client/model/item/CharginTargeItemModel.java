/*
 * Points GeckoLib at the chargin_targe geometry, animation and texture files for any item type
 * that is also animatable. Every lookup returns its constant without reading the item, so all
 * stacks render the same.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class CharginTargeItemModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    /**
     * The namespace is written out in each path instead of held in a shared constant, so changing
     * it means editing all three.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/chargin_targe.geo.json");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/chargin_targe.animation.json");
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/item/chargin_targe.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return TEXTURE;
    }
}
