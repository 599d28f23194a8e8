/*
 * Provides GeckoLib with the invisibility_watch geometry and texture for any animatable item,
 * returning the same constants whichever item is passed.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class InvisWatchItemModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/invisibility_watch.geo.json");
    /**
     * Animations come from the eyelander file, which the eyelander model also uses. GeckoLib
     * applies them to bones by name, so only bones that this geometry shares with that file are
     * animated.
     */
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/eyelander.animation.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/item/invisibility_watch.png");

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
