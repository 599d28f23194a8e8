/*
 * Renders the living bread entity with GeckoLib, leaving the texture choice to its model.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.pelmerio.tf2_mobs.client.model.LivingBreadModel;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class LivingBreadRenderer extends GeoEntityRenderer<LivingBreadEntity> {

    public LivingBreadRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new LivingBreadModel());
        this.shadowRadius = 0.3f;
    }

    @Override
    public ResourceLocation getTextureLocation(LivingBreadEntity animatable) {
        // Asks the model for the texture, so LivingBreadModel decides it per entity and no texture
        // is fixed here.
        return getGeoModel().getTextureResource(animatable);
    }
}
