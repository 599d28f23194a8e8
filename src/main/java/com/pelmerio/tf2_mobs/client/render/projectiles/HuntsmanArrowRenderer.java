/*
 * Renders a Huntsman arrow as a GeckoLib model aimed along its interpolated yaw and pitch. While
 * the arrow is flying, a trail in its team colour is drawn before the model. For flaming arrows, a
 * render layer redraws the same baked model with a separate flame texture, using the emissive eyes
 * render type at full light. The layer gets that texture by casting the renderer's GeoModel to
 * HuntsmanArrowModel, which ties it to the model built in the constructor.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.HuntsmanArrowModel;
import com.pelmerio.tf2_mobs.client.render.ProjectileTrailRenderer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class HuntsmanArrowRenderer extends GeoEntityRenderer<HuntsmanArrowEntity> {

    public HuntsmanArrowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HuntsmanArrowModel());
        this.shadowRadius = 0.05f;
        // FlameLayer casts getGeoModel() to HuntsmanArrowModel, so the model passed to super above
        // must stay of that type.
        this.addRenderLayer(new FlameLayer(this));
    }

    /**
     * Orients the model by the interpolated yaw and pitch of the arrow.
     */
    @Override
    protected void applyRotations(HuntsmanArrowEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // For example, yRotO 90, getYRot 100 and partialTick 0.3 give a yaw of 93 degrees. The
        // rotationYaw argument is not used.
        float yaw = Mth.lerp(partialTick, animatable.yRotO, animatable.getYRot());
        float pitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Pitch is negated and applied after yaw, so it tilts the arrow within the heading it
        // already faces.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(HuntsmanArrowEntity animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    /**
     * Draws a team-coloured trail while the arrow is in flight.
     */
    @Override
    public void render(HuntsmanArrowEntity animatable, float entityYaw, float partialTick,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Once the arrow is stuck in the ground, the trail is skipped and only the model is drawn.
        if (!animatable.isInGround()) {
            float r, g, b;
            // The components run from 0 to 1, and any arrow that is not on the blue team gets red.
            if (animatable.isBluTeam()) {
                r = 0.2f; g = 0.35f; b = 1.0f;
            } else {
                r = 1.0f; g = 0.15f; b = 0.15f;
            }
            // The points are passed newest first. The trail is drawn before super.render draws the
            // model and its layers.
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

    /**
     * Fullbright flame overlay, drawn only for flaming arrows.
     */
    private static final class FlameLayer extends GeoRenderLayer<HuntsmanArrowEntity> {

        private FlameLayer(GeoEntityRenderer<HuntsmanArrowEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, HuntsmanArrowEntity animatable,
                           BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // Arrows that are not flaming return here, so the normal model pass is their only
            // drawing.
            if (!animatable.isFlamingArrow()) return;

            // The cast throws ClassCastException if the renderer's model is ever something other
            // than a HuntsmanArrowModel.
            HuntsmanArrowModel model = (HuntsmanArrowModel) getRenderer().getGeoModel();
            // The flame has its own texture, separate from the model's base texture returned by
            // getTextureLocation.
            ResourceLocation texture = model.getFlameTextureResource(animatable);
            RenderType flameRenderType = RenderType.eyes(texture);

            // NO_OVERLAY is used instead of packedOverlay, and opaque white leaves the flame
            // texture untinted whatever the team.
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, flameRenderType,
                    bufferSource.getBuffer(flameRenderType), partialTick,
                    LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        }

    }
}
