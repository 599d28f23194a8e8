/*
 * Renders the flare projectile through GeckoLib and always adds a second, fullbright pass over it.
 * The constructor registers FullbrightLayer, and applyRotations orients the model from the
 * entity's yaw and pitch. The texture for both the base model and the layer comes from
 * FlareProjectileModel.getTextureResource. This class does not override m_7392_, so no trail is
 * drawn for flares.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.FlareProjectileModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlareProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

/**
 * GeckoLib renderer for the flare projectile:
 *   - applyRotations() rotates the pose from the entity's interpolated yaw and pitch
 *   - FullbrightLayer re-renders with an emissive RenderType at full brightness
 */
@OnlyIn(Dist.CLIENT)
public class FlareProjectileRenderer extends GeoEntityRenderer<FlareProjectileEntity> {

    /**
     * getGeoModel later returns this FlareProjectileModel, and both texture lookups depend on that
     * when they cast it back.
     */
    public FlareProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new FlareProjectileModel());
        this.f_114477_ = 0.08F;
        this.addRenderLayer(new FullbrightLayer(this));
    }

    // === ROTATION ===
    @Override
    protected void applyRotations(FlareProjectileEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        // Both angles are blended by partialTick between f_19859_ and f_19860_ and the current
        // m_146908_ and m_146909_ values. The rotationYaw and ageInTicks arguments go unused.
        float yaw   = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        // Yaw about Axis.f_252436_ comes first, then the negated pitch about Axis.f_252529_. The
        // order matters because the second rotation acts in the frame left by the first.
        poseStack.m_252781_(Axis.f_252436_.m_252977_( yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_( - pitch));
    }

    // === TEXTURE — taken from the model ===
    @Override
    public ResourceLocation m_5478_(FlareProjectileEntity animatable) {
        return ((FlareProjectileModel) getGeoModel()).getTextureResource(animatable);
    }

    /**
     * Cast bridge for GeckoLib's GeoAnimatable lookup. Any argument that is not a
     * FlareProjectileEntity throws a ClassCastException here.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((FlareProjectileEntity) animatable);
    }

    // === FULLBRIGHT LAYER ===
    private static final class FullbrightLayer extends GeoRenderLayer<FlareProjectileEntity> {
        FullbrightLayer(GeoEntityRenderer<FlareProjectileEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                FlareProjectileEntity animatable,
                BakedGeoModel bakedModel,
                RenderType baseRenderType,
                MultiBufferSource bufferSource,
                VertexConsumer buffer,
                float partialTick,
                int packedLight,
                int packedOverlay
        ) {
            // No crit check guards this pass, so every flare is redrawn with its base texture
            // through the RenderType from m_110488_. Crits only change the tint.
            ResourceLocation texture = ((FlareProjectileModel) getRenderer().getGeoModel()).getTextureResource(animatable);
            var eyes = RenderType.m_110488_(texture);

            // A non-crit flare keeps r, g, b and a at 1.0, so its second pass is untinted.
            float r = 1.0f;
            float g = 1.0f;
            float b = 1.0f;
            float a = 1.0f;

            // Team tint on crits.
            if (animatable.isCrit()) {
                // With k = 0.60 the dimmed channels become 0.40. BLU crits draw at (0.40, 0.40,
                // 1.0) and all other crits at (1.0, 0.40, 0.40); alpha stays 1.0 in both cases.
                final float k = 0.60f;
                if (animatable.isBluTeam()) {
                    r = Mth.m_14036_(r * (1.0f - k), 0.0f, 1.0f);
                    g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                    b = Mth.m_14036_(b, 0.0f, 1.0f);
                } else {
                    r = Mth.m_14036_(r, 0.0f, 1.0f);
                    g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                    b = Mth.m_14036_(b * (1.0f - k), 0.0f, 1.0f);
                }
            }

            // Redraws the same bakedModel under the current poseStack, with its own buffer from
            // bufferSource.m_6299_(eyes). 0xF000F0 replaces packedLight, so the pass does not
            // follow the entity's light, and packedOverlay is forwarded as-is.
            getRenderer().reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    eyes,
                    bufferSource.m_6299_(eyes),
                    partialTick,
                    0xF000F0,
                    packedOverlay,
                    r,
                    g,
                    b,
                    a
            );
        }
    }
}
