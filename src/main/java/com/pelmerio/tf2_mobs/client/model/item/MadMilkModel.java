/*
 * Supplies the mad_milk geometry and texture to GeckoLib for any animatable item, returning the
 * same constants on every call.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class MadMilkModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/mad_milk.geo.json");
    /**
     * The animation is shared with the jarate model instead of coming from a mad_milk file, so
     * both items play the same clips. Those clips are matched to this geometry's bones by name.
     */
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/jarate.animation.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/mad_milk.png");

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
