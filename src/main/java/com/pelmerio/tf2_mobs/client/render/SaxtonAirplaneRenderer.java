/*
 * Renders the airplane entity with GeckoLib. A single SaxtonAirplaneModel is created per renderer,
 * and the texture is read from it, so any change to looks belongs in the model.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.pelmerio.tf2_mobs.client.model.SaxtonAirplaneModel;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for Saxton Hale's airplane; the model spins the propellers.
 */
public class SaxtonAirplaneRenderer extends GeoEntityRenderer<SaxtonAirplaneEntity> {

    public SaxtonAirplaneRenderer(EntityRendererProvider.Context context) {
        super(context, new SaxtonAirplaneModel<>());
        // A shadow radius of one block, the widest of these renderers, fits the plane's large
        // body.
        this.shadowRadius = 1.0f;
    }

    @Override
    public ResourceLocation getTextureLocation(SaxtonAirplaneEntity animatable) {
        // The texture comes from the model, so renderer and model cannot disagree.
        return getGeoModel().getTextureResource(animatable);
    }
}
