/*
 * Gives GeckoLib the geometry, animation and texture files for the ammo box item. The type bound
 * lets any item that is also a GeckoLib animatable use this model, and every lookup returns the
 * same constant whichever item is passed.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.model.GeoModel;

public class AmmoBoxItemModel<T extends Item & GeoAnimatable> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath(MODID, "geo/ammo_box.geo.json");
    /**
     * The animation file carries an _item suffix that the geometry file does not, so the two paths
     * can't be derived from one base name.
     */
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath(MODID, "animations/ammo_box_item.animation.json");
    private static final ResourceLocation TEX = ResourceLocation.fromNamespaceAndPath(MODID, "textures/item/ammo_box.png");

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
