/*
 * Draws the pipe bomb with its GeckoLib model, turned each frame to its smoothed yaw and pitch.
 * While the bomb is still flying, `render` first draws a trail in team colours from the entity's
 * trail points, then hands off to the normal model render. During that model render, the
 * `FullbrightCritLayer` draws the model a second time for crit bombs only. That second pass uses
 * full-bright light and a team crit tint built by `critColour`.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.PipeGrenadeModel;
import com.pelmerio.tf2_mobs.client.render.ProjectileTrailRenderer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class PipeGrenadeRenderer extends GeoEntityRenderer<PipeBombEntity> {

    /**
     * The model is created here and fixed for the renderer's life; the crit layer later reads its
     * texture through `getGeoModel()`.
     */
    public PipeGrenadeRenderer(EntityRendererProvider.Context context) {
        super(context, new PipeGrenadeModel());
        this.shadowRadius = 0.12f;
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    @Override
    protected void applyRotations(PipeBombEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick,
                                  float nativeScale) {
        // Blends between last tick's rotation and this tick's by the frame fraction, so the spin
        // stays smooth between ticks; for example, `yRotO` 10, `getYRot()` 20 and `partialTick`
        // 0.5 give 15.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // Yaw goes on first so the pitch tilt below happens around the model's already-turned X
        // axis; swapping the two would tilt around the world X axis instead.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(PipeBombEntity animatable) {
        // Taking the texture from the model keeps this pass and the crit layer on the same
        // texture.
        return this.getGeoModel().getTextureResource(animatable);
    }

    private static int critColour(boolean blu) {
        // BLU crit -> crit-blue (#6666ff); RED crit -> crit-red (#ff6666)
        int r, g, b, a = 0xFF;
        if (blu) { r = 0x66; g = 0x66; b = 0xFF; }
        else { r = 0xFF; g = 0x66; b = 0x66; }
        // Packs the channels as ARGB with alpha in the top byte; the BLU case gives 0xFF6666FF.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    // Team-coloured trail while the bomb is in flight, independent of crit state
    // (only crits get the full-bright layer below).
    @Override
    public void render(PipeBombEntity entity, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Once the bomb is lodged in the ground, no trail is drawn.
        if (!entity.isInGround()) {
            float r, g, b;
            // These floats are trail colour components from 0 to 1, separate from the packed crit
            // colours used by the layer.
            if (entity.isBluTeam()) { r = 0.2f; g = 0.35f; b = 1.0f; }
            else { r = 1.0f; g = 0.15f; b = 0.15f; }
            ProjectileTrailRenderer.render(
                    entity, entity.getTrailPointsNewestFirst(), poseStack, bufferSource,
                    partialTick, r, g, b);
        }
        // Runs for every bomb, trail or not; the crit layer is triggered from inside this call.
        super.render(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Crit pipe skin. On a crit bomb this re-renders the model a second time with the
     * full-bright {@code RenderType.eyes} of its texture, tinted with the team crit colour,
     * mirroring the sticky bomb. Non-crit bombs draw nothing.
     */
    private static final class FullbrightCritLayer extends GeoRenderLayer<PipeBombEntity> {

        private FullbrightCritLayer(GeoEntityRenderer<PipeBombEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, PipeBombEntity animatable, BakedGeoModel bakedModel,
                           RenderType baseRenderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Non-crit bombs add no second pass, so they show only the normal lit model.
            if (!animatable.isCrit()) {
                return;
            }
            ResourceLocation texture = this.getRenderer().getGeoModel().getTextureResource(animatable);
            RenderType glowing = RenderType.eyes(texture);
            // `FULL_BRIGHT` replaces the entity's own `packedLight`, so the crit glow keeps the
            // same brightness in dark places.
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                    glowing, bufferSource.getBuffer(glowing),
                    partialTick, LightTexture.FULL_BRIGHT, packedOverlay, critColour(animatable.isBluTeam()));
        }
    }
}
