/*
 * Renders sentry entities with GeckoLib, taking their texture from SentryModel's
 * getTextureResource. A layer redraws the model with a full-bright flash texture whenever the
 * entity reports remaining shot-flash ticks.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.model.SentryModel;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib-Renderer fuer Sentries mit {@link SentryModel} und Muendungsfeuer-Layer.
 */
public class SentryRenderer<T extends MercEntity & GeoAnimatable & SentryLike>
        extends GeoEntityRenderer<T> {

    /**
     * Uses a smaller shadow radius, in blocks, than the scout's 0.45.
     */
    public SentryRenderer(EntityRendererProvider.Context context) {
        super(context, new SentryModel<>());
        this.addRenderLayer(new FlashLayer<>(this));
        this.shadowRadius = 0.35f;
    }

    @Override
    public ResourceLocation getTextureLocation(T animatable) {
        // Texture choice is left to the model, so any variation between sentries is decided there
        // rather than in this renderer.
        return this.getGeoModel().getTextureResource(animatable);
    }

    /**
     * The bound needs only MercEntity, which supplies the shot-flash tick count that decides
     * whether the flash is drawn.
     */
    private static final class FlashLayer<E extends MercEntity & GeoAnimatable> extends GeoRenderLayer<E> {
        private static final ResourceLocation FLASH_TEX =
                ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/flash_medium_small.png");

        private FlashLayer(GeoRenderer<E> entityRenderer) {
            super(entityRenderer);
        }

        @Override
        public void render(PoseStack poseStack, E animatable, BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight, int packedOverlay) {
            // Zero or negative ticks mean no flash, so this frame gets no extra pass.
            if (animatable.getShotFlashTicksClient() <= 0) {
                return;
            }
            // The eyes render type ignores world lighting, so the redrawn model shows the flash
            // texture at full brightness.
            RenderType emissive = RenderType.eyes(FLASH_TEX);
            // Full packed light and opaque white keep the flash at full brightness with
            // its texture colours unchanged.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, emissive,
                    bufferSource.getBuffer(emissive), partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }
}
