/*
 * Renders the reanimator entity with GeckoLib, taking its base texture from the model class. Two
 * layers add full-bright team-coloured overlays, and both draw only while the entity reports
 * itself active on the client. The glow layer re-renders the whole model. The hologram layer
 * renders just the Hologram bone and its children at partial opacity. Any team other than BLU uses
 * the red textures.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.model.ReanimatorModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/** Reanimator renderer: base model + glow and hologram layers. */
public class ReanimatorRenderer extends GeoEntityRenderer<ReanimatorEntity> {
    /**
     * Adds the glow layer and then the hologram layer on top of the base model.
     */
    public ReanimatorRenderer(EntityRendererProvider.Context context) {
        super(context, new ReanimatorModel());
        this.shadowRadius = 0.4f;
        this.addRenderLayer(new ReanimatorGlowLayer(this));
        this.addRenderLayer(new ReanimatorHologramLayer(this));
    }

    @Override
    public ResourceLocation getTextureLocation(ReanimatorEntity animatable) {
        // Unlike the pyro renderer, this one picks no texture itself and defers entirely to
        // ReanimatorModel.
        return getGeoModel().getTextureResource(animatable);
    }

    private static final class ReanimatorGlowLayer extends GeoRenderLayer<ReanimatorEntity> {
        private static final ResourceLocation RED_GLOW = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_glow_reanimator.png");
        private static final ResourceLocation BLU_GLOW = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_glow_reanimator.png");

        private ReanimatorGlowLayer(GeoRenderer<ReanimatorEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, ReanimatorEntity animatable, BakedGeoModel bakedModel, RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer baseBuffer, float partialTick, int packedLight, int packedOverlay) {
            // When inactive, the layer draws nothing, so only the base model shows.
            if (!animatable.isActiveClient()) {
                return;
            }
            ResourceLocation texture = Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? BLU_GLOW : RED_GLOW;
            RenderType renderType = RenderType.eyes(texture);
            // Re-renders the whole model with the eyes render type at full brightness, untinted.
            getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, renderType, bufferSource.getBuffer(renderType),
                    partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }
    }

    /** Renders the Hologram bone as a translucent full-bright team overlay. */
    private static final class ReanimatorHologramLayer extends GeoRenderLayer<ReanimatorEntity> {
        private static final ResourceLocation RED_HOLOGRAM = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_holograms.png");
        private static final ResourceLocation BLU_HOLOGRAM = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_holograms.png");

        private ReanimatorHologramLayer(GeoRenderer<ReanimatorEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, ReanimatorEntity animatable, BakedGeoModel bakedModel, RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer baseBuffer, float partialTick, int packedLight, int packedOverlay) {
            if (!animatable.isActiveClient()) {
                return;
            }
            // If the model has no bone named Hologram, the layer skips quietly instead of failing.
            GeoBone hologramBone = bakedModel.getBone("Hologram").orElse(null);
            if (hologramBone == null) {
                return;
            }
            ResourceLocation texture = Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? BLU_HOLOGRAM : RED_HOLOGRAM;
            RenderType renderType = RenderType.eyes(texture);
            // The alpha byte 0xA6 is 166/255, about 65% opacity. White RGB keeps the texture's
            // colours.
            int colour = 0xA6FFFFFF;
            // The push and pop in try/finally return the pose stack to its prior state after the
            // bone's transforms, even if rendering throws.
            poseStack.pushPose();
            try {
                // Rendering starts at the Hologram bone itself, so only that bone and its children
                // get the hologram texture.
                getRenderer().renderRecursively(poseStack, animatable, hologramBone, renderType, bufferSource,
                        bufferSource.getBuffer(renderType), false, partialTick, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
            } finally {
                poseStack.popPose();
            }
        }
    }
}
