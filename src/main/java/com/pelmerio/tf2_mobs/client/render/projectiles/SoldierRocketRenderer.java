/*
 * Draws the soldier rocket with its GeckoLib model, pointed along its smoothed yaw and pitch. For
 * crit rockets, the normal lit pass gets a team tint at its root bones through
 * `renderRecursively`. The `FullbrightLayer` then always draws a second, full-bright pass. That
 * pass is untinted white for normal rockets and uses the same `applyCritTint` result for crits. So
 * both passes of a crit rocket share one colour.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.projectiles.SoldierRocketModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class SoldierRocketRenderer extends GeoEntityRenderer<SoldierRocketEntity> {

    public SoldierRocketRenderer(EntityRendererProvider.Context context) {
        super(context, new SoldierRocketModel());
        this.shadowRadius = 0.15f;
        this.addRenderLayer(new FullbrightLayer(this));
    }

    /**
     * Yaw is applied before the negated pitch, so the nose tilts within the rocket's own heading;
     * `lerp` blends the last and current tick values by the frame fraction.
     */
    @Override
    protected void applyRotations(SoldierRocketEntity entity,
                                   PoseStack poseStack,
                                   float ageInTicks,
                                   float rotationYaw,
                                   float partialTick,
                                   float nativeScale) {
        float yaw = Mth.lerp(partialTick, entity.yRotO, entity.getYRot());
        float pitch = Mth.lerp(partialTick, entity.xRotO, entity.getXRot());
        poseStack.mulPose(Axis.YP.rotationDegrees(yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(-pitch));
    }

    @Override
    public ResourceLocation getTextureLocation(SoldierRocketEntity animatable) {
        // The layer reads the texture from the same model, so both passes match.
        return this.getGeoModel().getTextureResource(animatable);
    }

    /**
     * Called once per bone during the main render and again during the layer's re-render; only the
     * colour argument is changed before the call is passed on.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, SoldierRocketEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource,
                                  VertexConsumer buffer, boolean isReRender,
                                  float partialTick, int packedLight, int packedOverlay,
                                  int colour) {
        // The tint is applied once at the root bones and passed down to their children; the glow
        // re-render brings its own tinted colour from the layer.
        if (animatable.isCrit() && !isReRender && bone.getParent() == null) {
            colour = applyCritTint(colour, animatable.isBluTeam());
        }
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, colour);
    }

    // Darkens the two channels that are not the team's colour.
    private static int applyCritTint(int colour, boolean blu) {
        // The unsigned shift `>>>` keeps a high alpha byte from sign-extending into the other
        // bits.
        int a = (colour >>> 24) & 0xFF;
        int r = (colour >>> 16) & 0xFF;
        int g = (colour >>> 8) & 0xFF;
        int b = (colour) & 0xFF;
        // Only the two channels that aren't the team's are scaled; the team channel and alpha are
        // kept.
        float factor = 0.4f;
        if (blu) {
            // For BLU on white, red and green each become (int)(255 * 0.4) = 102 = 0x66, giving
            // 0xFF6666FF.
            r = Mth.clamp((int) (r * factor), 0, 255);
            g = Mth.clamp((int) (g * factor), 0, 255);
        } else {
            // For RED on white, green and blue drop to 0x66, giving 0xFFFF6666.
            g = Mth.clamp((int) (g * factor), 0, 255);
            b = Mth.clamp((int) (b * factor), 0, 255);
        }
        // Reassembles the channels in the same ARGB order they were taken apart in.
        return (a << 24) | (r << 16) | (g << 8) | b;
    }

    private static final class FullbrightLayer extends GeoRenderLayer<SoldierRocketEntity> {

        private FullbrightLayer(GeoEntityRenderer<SoldierRocketEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack poseStack, SoldierRocketEntity animatable, BakedGeoModel bakedModel,
                           RenderType baseRenderType, MultiBufferSource bufferSource,
                           VertexConsumer buffer, float partialTick,
                           int packedLight, int packedOverlay) {
            ResourceLocation texture = this.getRenderer().getGeoModel().getTextureResource(animatable);
            RenderType glow = RenderType.eyes(texture);
            // White leaves the glow pass the texture's own colours for non-crit rockets.
            int colour = 0xFFFFFFFF;
            if (animatable.isCrit()) {
                // Starting from white, a crit glow ends up 0xFF6666FF for BLU or 0xFFFF6666 for
                // RED, matching the tint on the main pass.
                colour = applyCritTint(colour, animatable.isBluTeam());
            }
            // Unlike the pipe and sticky layers, this pass runs for every rocket, crit or not,
            // always at `FULL_BRIGHT`.
            this.getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable,
                    glow, bufferSource.getBuffer(glow),
                    partialTick, LightTexture.FULL_BRIGHT, packedOverlay, colour);
        }
    }
}
