/*
 * Supplies the eyelander geometry, animation and texture to GeckoLib; the type bound requires a
 * sword item that is also animatable. The item argument is never read, and each lookup returns a
 * fixed constant.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.SwordItem;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class EyelanderItemModel<T extends SwordItem & GeoAnimatable> extends GeoModel<T> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/eyelander.geo.json");
    /**
     * The invisibility watch model also reads this animation file, so edits to it affect both
     * items.
     */
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/eyelander.animation.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/item/eyelander.png");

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
