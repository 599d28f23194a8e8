/*
 * Renders a syringe projectile with the needle GeckoLib model, turned by its interpolated yaw and
 * pitch. On crit shots, a render layer draws the same baked model again with the emissive eyes
 * render type, full light and a team tint from critColour. Non-crit needles get only the normal
 * model pass.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.NeedleModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class NeedleRenderer extends GeoEntityRenderer<SyringeProjectileEntity> {

    public NeedleRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new NeedleModel());
        this.shadowRadius = 0.05f;
        // The layer holds this renderer so it can reach its GeoModel texture and redraw through
        // reRender.
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    /**
     * Orients the model by the interpolated yaw and pitch of the needle.
     */
    @Override
    protected void applyRotations(SyringeProjectileEntity animatable, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick, float nativeScale) {
        float yaw = Mth.lerp(partialTick, animatable.yRotO, animatable.getYRot());
        // For example, xRotO 0, getXRot 20 and partialTick 0.5 give a pitch of 10 degrees.
        float pitch = Mth.lerp(partialTick, animatable.xRotO, animatable.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        // Yaw comes first, so the negated pitch tilts the needle about the X axis of its current
        // heading. Swapping the two calls changes the result.
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(SyringeProjectileEntity animatable) {
        return getGeoModel().getTextureResource(animatable);
    }

    /**
     * Fullbright team-tinted overlay using the model's texture.
     * Drawn only when {@link SyringeProjectileEntity#isCrit()} is true.
     */
    private static final class FullbrightCritLayer extends GeoRenderLayer<SyringeProjectileEntity> {
        private FullbrightCritLayer(GeoEntityRenderer<SyringeProjectileEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, SyringeProjectileEntity animatable,
                           BakedGeoModel bakedModel, RenderType renderType,
                           MultiBufferSource bufferSource, VertexConsumer buffer,
                           float partialTick, int packedLight, int packedOverlay) {
            if (!animatable.isCrit()) return;
            ResourceLocation texture = getRenderer().getGeoModel().getTextureResource(animatable);
            // The eyes render type ignores world light, so with FULL_BRIGHT the copy glows over
            // the lit base pass.
            RenderType fullbright = RenderType.eyes(texture);
            // packedOverlay is passed through unchanged, and only the colour argument carries the
            // team tint.
            this.getRenderer().reRender(
                    bakedModel, poseStack, bufferSource, animatable, fullbright,
                    bufferSource.getBuffer(fullbright), partialTick,
                    LightTexture.FULL_BRIGHT, packedOverlay, critColour(animatable.isBluTeam()));
        }
    }

    private static int critColour(boolean bluTeam) {
        // These are opaque ARGB tints: blue keeps its blue channel at full with red and green
        // lowered to 0x66, and any other team keeps red at full with green and blue lowered.
        return bluTeam ? 0xFF6666FF : 0xFFFF6666;
    }
}
