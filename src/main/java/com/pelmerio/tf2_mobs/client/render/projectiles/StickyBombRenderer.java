/*
 * Draws the sticky bomb with its GeckoLib model, turned to its smoothed yaw and pitch. Its only
 * extra is the `FullbrightCritLayer`, which draws the model once more for crit bombs. That pass
 * uses the eyes render type at full brightness and is tinted with the fixed colour from
 * `critColour`. Non-crit bombs get the single normal lit pass, and there is no trail.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.StickyBombModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class StickyBombRenderer extends GeoEntityRenderer<StickyBombEntity> {

    public StickyBombRenderer(EntityRendererProvider.Context context) {
        super(context, new StickyBombModel());
        this.shadowRadius = 0.12f;
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    @Override
    protected void applyRotations(StickyBombEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick,
                                  float nativeScale) {
        // Blends the previous and current tick rotation by `partialTick`; for example, `xRotO` 0,
        // `getXRot()` 30 and `partialTick` 0.25 give a pitch of 7.5.
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());

        // Yaw before pitch makes the tilt follow the bomb's own heading; the pitch is then negated
        // for the X rotation.
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(StickyBombEntity animatable) {
        return this.getGeoModel().getTextureResource(animatable);
    }

    /**
     * Returns ready-packed ARGB constants with full alpha, so no channel math happens per frame.
     */
    private static int critColour(boolean blu) {
        // BLU crit -> #6666ff; RED crit -> #ff6666.
        return blu ? 0xFF6666FF : 0xFFFF6666;
    }

    private static final class FullbrightCritLayer extends GeoRenderLayer<StickyBombEntity> {

        private FullbrightCritLayer(GeoEntityRenderer<StickyBombEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, StickyBombEntity animatable, BakedGeoModel bakedModel,
                           RenderType baseRenderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            // Non-crit bombs skip the extra pass entirely.
            if (!animatable.isCrit()) {
                return;
            }
            ResourceLocation texture = this.getRenderer().getGeoModel().getTextureResource(animatable);
            RenderType glowing = RenderType.eyes(texture);
            // The glow ignores the bomb's real light by using `FULL_BRIGHT`, and it multiplies the
            // texture by the crit colour.
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                    glowing, bufferSource.getBuffer(glowing),
                    partialTick, LightTexture.FULL_BRIGHT, packedOverlay, critColour(animatable.isBluTeam()));
        }
    }
}
