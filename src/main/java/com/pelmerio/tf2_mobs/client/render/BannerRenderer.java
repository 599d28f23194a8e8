/*
 * Renders team banner mercs with GeckoLib. The renderer owns a single BannerModel, and texture
 * lookup goes through that model, so the choice between team textures is made in one place.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.pelmerio.tf2_mobs.client.model.BannerModel;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for the RED and BLU team banners; the model picks the team texture.
 */
public class BannerRenderer<T extends MercEntity & GeoAnimatable> extends GeoEntityRenderer<T> {

    public BannerRenderer(EntityRendererProvider.Context context) {
        super(context, new BannerModel<>());
        // The shadow radius is in blocks, smaller than the dispenser's 0.4.
        this.shadowRadius = 0.3f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // Asking the model keeps the texture the renderer reports the same as the one the model
        // draws with.
        return getGeoModel().getTextureResource(animatable);
    }
}
