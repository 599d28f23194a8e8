/*
 * Renders the crossbow projectile as a GeckoLib model turned to face its flight direction. While
 * the projectile is still flying, a trail in its team colour is drawn before the model. The render
 * layer added in the constructor acts only on crit shots: it draws the same baked model a second
 * time with an emissive render type, full light and a team tint. Both the trail and the tint use
 * blue when isBluTeam is true and red in every other case.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.CrossbowSyringeModel;
import com.pelmerio.tf2_mobs.client.render.ProjectileTrailRenderer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class CrossbowSyringeRenderer extends GeoEntityRenderer<CrossbowProjectileEntity> {

    public CrossbowSyringeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CrossbowSyringeModel());
        this.shadowRadius = 0.1f;
        // The layer holds this renderer so it can reach the shared GeoModel for the texture and
        // call reRender on the same baked geometry.
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    @Override
    protected void applyRotations(CrossbowProjectileEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Lerping from the previous-tick rotation by partialTick smooths motion between ticks. For
        // example, yRotO 10, getYRot 20 and partialTick 0.5 give a yaw of 15 degrees. The
        // rotationYaw argument is not read.
        float yaw = Mth.lerp(partialTick, animatable.yRotO, animatable.getYRot());
        float pitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Yaw is applied before pitch, so the pitch tilts the model within the heading it already
        // faces. Swapping the two calls would tilt it about the unrotated X axis instead.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(CrossbowProjectileEntity animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    private static int critColour(boolean bluTeam) {
        // ARGB tint for the crit layer: fully opaque, with blue (or red) at full and the other two
        // channels lowered to 0x66.
        return bluTeam ? 0xFF6666FF : 0xFFFF6666;
    }

    @Override
    public void render(CrossbowProjectileEntity animatable, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // A projectile stuck in the ground gets no trail, only the model.
        if (!animatable.isInGround()) {
            float r, g, b;
            if (animatable.isBluTeam()) {
                r = 0.2f; g = 0.35f; b = 1.0f;
            } else {
                r = 1.0f; g = 0.15f; b = 0.15f;
            }
            // The colour components run from 0 to 1, and the trail points are passed newest first.
            // The trail is drawn before super.render draws the model and its layers.
            ProjectileTrailRenderer.render(
                    animatable,
                    animatable.getTrailPointsNewestFirst(),
                    poseStack,
                    bufferSource,
                    partialTick,
                    r, g, b
            );
        }
        super.render(animatable, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    private static final class FullbrightCritLayer extends GeoRenderLayer<CrossbowProjectileEntity> {
        private FullbrightCritLayer(GeoEntityRenderer<CrossbowProjectileEntity> entityRenderer) {
            super(entityRenderer);
        }

        @Override
        public void render(PoseStack poseStack, CrossbowProjectileEntity animatable,
                           BakedGeoModel bakedModel, RenderType baseRenderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Non-crit shots return here, so they are drawn only by the normal model pass.
            if (!animatable.isCrit()) return;
            ResourceLocation texture = getRenderer().getGeoModel().getTextureResource(animatable);
            // The eyes render type is not shaded by world light, so together with FULL_BRIGHT the
            // second copy of the model glows regardless of its surroundings.
            RenderType fullbright = RenderType.eyes(texture);
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, fullbright,
                    bufferSource.getBuffer(fullbright), partialTick,
                    LightTexture.FULL_BRIGHT, packedOverlay, critColour(animatable.isBluTeam()));
        }
    }
}
