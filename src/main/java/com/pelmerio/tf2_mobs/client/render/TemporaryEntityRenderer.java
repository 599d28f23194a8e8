/*
 * Draws any MercEntity subtype as a plain humanoid built from the player model layer, with no
 * render layers, and always binds the missing-texture sprite, so every entity it draws looks the
 * same whatever its state.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.HumanoidMobRenderer;
import net.minecraft.client.renderer.texture.MissingTextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

public class TemporaryEntityRenderer<T extends MercEntity> extends HumanoidMobRenderer<T, HumanoidModel<T>> {

    private static final ResourceLocation NO_TEXTURE =
            MissingTextureAtlasSprite.getLocation();

    public TemporaryEntityRenderer(EntityRendererProvider.Context context) {
        // The 0.5f argument is the shadow size given to HumanoidMobRenderer.
        super(context, new HumanoidModel<>(context.bakeLayer(ModelLayers.PLAYER)), 0.5f);
        // supprime les layers vanilla
        this.layers.clear();
    }

    @Override
    public ResourceLocation getTextureLocation(T entity) {
        // Returns the same location for every entity. The value is read once from
        // MissingTextureAtlasSprite when the class is initialised.
        return NO_TEXTURE;
    }
}
