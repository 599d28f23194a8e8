package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.SentryRocketModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class SentryRocketRenderer extends GeoEntityRenderer<SentryRocketEntity> {

    public SentryRocketRenderer(EntityRendererProvider.Context context) {
        super(context, new SentryRocketModel());
        this.shadowRadius = 0.15f;
        // The layer is added unconditionally, so every rocket gets the glow pass, crit or not.
        this.addRenderLayer(new FullbrightLayer(this));
    }

    /**
     * Orient the model along the rocket's flight direction.
     *
     *   1. Yaw (Y-axis rotation): align the model with the entity's yaw.
     *
     *   2. Pitch (X-axis rotation): tilt nose up for climbing, down for diving.
     *      The entity pitch is negated before rotating.
     *
     * {@code lerp} between previous and current tick rotation delivers smooth
     * motion at any frame rate.
     */
    @Override
    protected void applyRotations(SentryRocketEntity entity,
                                   PoseStack poseStack,
                                   float ageInTicks,
                                   float rotationYaw,
                                   float partialTick,
                                   float nativeScale) {
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Yaw is applied first so the pitch tilts around the already-yawed axis, which points the
        // nose along the flight path.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(SentryRocketEntity animatable) {
        return this.getGeoModel().getTextureResource(animatable);
    }

    /**
     * Full-bright re-render layer for the rocket. It re-renders the model once in
     * {@code RenderType.eyes()} with full-bright light and an untinted colour.
     */
    private static final class FullbrightLayer extends GeoRenderLayer<SentryRocketEntity> {

        private FullbrightLayer(GeoEntityRenderer<SentryRocketEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, SentryRocketEntity animatable, BakedGeoModel bakedModel,
                           RenderType baseRenderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // The cast assumes the model passed to super in the constructor. Another model type
            // there would throw ClassCastException here.
            SentryRocketModel model = (SentryRocketModel) this.getRenderer().getGeoModel();
            ResourceLocation texture = model.getTextureResource(animatable);
            RenderType glow = RenderType.eyes(texture);

            // The white colour 0xFFFFFFFF leaves the texture untinted, and FULL_BRIGHT is the maximum
            // packed block and sky light.
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                    glow, bufferSource.getBuffer(glow),
                    partialTick, LightTexture.FULL_BRIGHT, packedOverlay, 0xFFFFFFFF);
        }
    }
}
