/*
 * Tells GeckoLib which geometry, animation and texture to use when the reanimator is drawn as an
 * item. It is typed to ReanimatorItem alone and never reads the item, so all three results are
 * fixed.
 */
package com.pelmerio.tf2_mobs.client.model.item;

import com.pelmerio.tf2_mobs.common.item.ReanimatorItem;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.model.GeoModel;

public class ReanimatorItemModel extends GeoModel<ReanimatorItem> {
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/reanimator_item.geo.json");
    private static final ResourceLocation ANIMATION = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/reanimator.animation.json");
    /**
     * Only the red texture is wired in, taken from the entity texture folder, so the item always
     * renders with it.
     */
    private static final ResourceLocation RED_TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_reanimator.png");

    @Override
    public ResourceLocation getModelResource(ReanimatorItem animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ReanimatorItem animatable) {
        return RED_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ReanimatorItem animatable) {
        return ANIMATION;
    }
}
