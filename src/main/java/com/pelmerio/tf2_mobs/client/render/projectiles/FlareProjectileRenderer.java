/*
 * Renders a flare as a GeckoLib model oriented by its interpolated yaw and pitch. A render layer
 * redraws the same baked model with the emissive eyes render type at full light every time the
 * flare is drawn. The layer's tint comes from the outer class's renderColour. Unlike a layer that
 * returns early for non-crit shots, this one draws every flare and only varies the colour.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.FlareProjectileModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class FlareProjectileRenderer extends GeoEntityRenderer<FlareProjectileEntity> {

    public FlareProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FlareProjectileModel());
        this.shadowRadius = 0.08f;
        this.addRenderLayer(new FullbrightLayer(this));
    }

    @Override
    protected void applyRotations(FlareProjectileEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        // Interpolate between the previous-tick and current rotation.
        float yaw = Mth.lerp(partialTick, animatable.yRotO, animatable.getYRot());
        // For example, xRotO -30, getXRot -10 and partialTick 0.25 give a pitch of -25 degrees.
        float pitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Yaw is applied first, so the negated pitch tilts the model about the X axis of its
        // already-turned heading.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(FlareProjectileEntity animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    /**
     * Fullbright overlay layer. Tinted by team when the flare is a crit,
     * untinted white otherwise.
     */
    private static final class FullbrightLayer extends GeoRenderLayer<FlareProjectileEntity> {

        private FullbrightLayer(GeoEntityRenderer<FlareProjectileEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, FlareProjectileEntity animatable,
                           BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            // The layer reuses the base model's texture, so the glow traces the same pixels.
            ResourceLocation texture = getRenderer().getGeoModel().getTextureResource(animatable);
            RenderType fullbright = RenderType.eyes(texture);
            getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, fullbright,
                    bufferSource.getBuffer(fullbright), partialTick,
                    LightTexture.FULL_BRIGHT, packedOverlay, FlareProjectileRenderer.renderColour(animatable));
        }
    }

    private static int renderColour(FlareProjectileEntity animatable) {
        // Non-crit flares return opaque white before the team is checked, so the team only affects
        // crits: 0xFF6666FF for blue and 0xFFFF6666 for every other team.
        if (!animatable.isCrit()) {
            return 0xFFFFFFFF;
        }
        return animatable.isBluTeam() ? 0xFF6666FF : 0xFFFF6666;
    }
}
