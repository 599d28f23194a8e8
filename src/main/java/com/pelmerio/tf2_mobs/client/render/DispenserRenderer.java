/*
 * Renders dispensers with GeckoLib. The renderer owns a single DispenserModel and passes texture
 * lookup to it. Any difference between build levels or teams therefore belongs in the model and
 * not here.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.pelmerio.tf2_mobs.client.model.DispenserModel;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

/**
 * GeckoLib renderer for RED and BLU dispensers; the model picks geometry and texture by build level
 * and team.
 */
public class DispenserRenderer<T extends MercEntity & DispenserLike & GeoAnimatable>
        extends GeoEntityRenderer<T> {

    public DispenserRenderer(EntityRendererProvider.Context context) {
        super(context, new DispenserModel<>());
        // The shadow radius is in blocks.
        this.shadowRadius = 0.4f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // The renderer and the model share one texture choice, because the renderer always asks
        // the model.
        return getGeoModel().getTextureResource(animatable);
    }
}
