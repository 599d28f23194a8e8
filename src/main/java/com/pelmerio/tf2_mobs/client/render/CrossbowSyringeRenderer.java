/*
 * Renders the crossbow syringe through GeckoLib, with a trail and an optional crit overlay. The
 * constructor registers FullbrightCritLayer, so the layer runs every time the base model is drawn.
 * m_7392_ first passes the trail points to ProjectileTrailRenderer while the syringe is not in the
 * ground, and only then calls the GeckoLib render. The base texture and the crit layer's texture
 * both come from the same CrossbowSyringeModel through getTextureResource.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.CrossbowSyringeModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.CrossbowProjectileEntity;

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
 * GeckoLib renderer for the crossbow syringe projectile.
 * Draws a team-coloured trail while in flight and a fullbright team-tinted layer on crits.
 */
@OnlyIn(Dist.CLIENT)
public class CrossbowSyringeRenderer extends GeoEntityRenderer<CrossbowProjectileEntity> {

    /**
     * getGeoModel later returns this CrossbowSyringeModel, which is why m_5478_ and the crit layer
     * can cast it back.
     */
    public CrossbowSyringeRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new CrossbowSyringeModel());
        this.f_114477_ = 0.1F;
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    /**
     * Overrides GeckoLib's rotation step and ignores the rotationYaw and ageInTicks arguments. The
     * pose is built only from f_19859_ and f_19860_, the current m_146908_ and m_146909_ values,
     * and partialTick.
     */
    @Override
    protected void applyRotations(CrossbowProjectileEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        float yaw   = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        // Yaw is applied about Axis.f_252436_ before the negated pitch about Axis.f_252529_.
        // Swapping the two calls changes the result, because the second rotation acts in the frame
        // left by the first.
        poseStack.m_252781_(Axis.f_252436_.m_252977_(yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(CrossbowProjectileEntity animatable) {
        return ((CrossbowSyringeModel) getGeoModel()).getTextureResource(animatable);
    }

    @Override
    public void m_7392_(CrossbowProjectileEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The trail is drawn only while isInGround is false, so a syringe stuck in the ground
        // shows just the model.
        if (!entity.isInGround()) {
            float red;
            float green;
            float blue;

            // Any entity for which isBluTeam is false takes the red branch. BLU draws the trail at
            // (0.20, 0.35, 1.0) and every other case at (1.0, 0.15, 0.15).
            if (entity.isBluTeam()) {
                red = 0.20f;
                green = 0.35f;
                blue = 1.0f;
            } else {
                red = 1.0f;
                green = 0.15f;
                blue = 0.15f;
            }

            ProjectileTrailRenderer.render(
                    entity,
                    entity.getTrailPointsNewestFirst(),
                    poseStack,
                    bufferSource,
                    partialTick,
                    red,
                    green,
                    blue
            );
        }

        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Bridges GeckoLib's GeoAnimatable-typed lookup to m_5478_. Any argument that is not a
     * CrossbowProjectileEntity fails the cast with a ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((CrossbowProjectileEntity) animatable);
    }

    private static final class FullbrightCritLayer extends GeoRenderLayer<CrossbowProjectileEntity> {
        FullbrightCritLayer(GeoEntityRenderer<CrossbowProjectileEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                CrossbowProjectileEntity animatable,
                BakedGeoModel bakedModel,
                RenderType baseRenderType,
                MultiBufferSource bufferSource,
                VertexConsumer buffer,
                float partialTick,
                int packedLight,
                int packedOverlay
        ) {
            // Non-crit syringes return here, so they get no second pass and look exactly like the
            // base model.
            if (!animatable.isCrit()) {
                return;
            }

            ResourceLocation texture = ((CrossbowSyringeModel) getRenderer().getGeoModel()).getTextureResource(animatable);
            RenderType eyes = RenderType.m_110488_(texture);

            float r = 1.0f;
            float g = 1.0f;
            float b = 1.0f;
            float a = 1.0f;

            // k is the share removed from the channels that do not match the team. For BLU, red
            // and green become 1.0 × (1 − 0.60) = 0.40 and blue stays 1.0. For any other team, red
            // stays 1.0 and green and blue drop to 0.40.
            final float k = 0.60f;
            if (animatable.isBluTeam()) {
                r = Mth.m_14036_(r * (1.0f - k), 0.0f, 1.0f);
                g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                b = Mth.m_14036_(b * (1.0f),        0.0f, 1.0f);
            } else {
                r = Mth.m_14036_(r * (1.0f),        0.0f, 1.0f);
                g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                b = Mth.m_14036_(b * (1.0f - k), 0.0f, 1.0f);
            }

            // Redraws the same bakedModel under the same poseStack, with its own buffer from
            // bufferSource, so the tinted pass sits on the base model. 15728880 equals 0xF000F0,
            // the fullbright value used in the other renderers here. It replaces packedLight,
            // while packedOverlay is forwarded unchanged.
            getRenderer().reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    eyes,
                    bufferSource.m_6299_(eyes),
                    partialTick,
                    15728880,
                    packedOverlay,
                    r,
                    g,
                    b,
                    a
            );
        }
    }
}
