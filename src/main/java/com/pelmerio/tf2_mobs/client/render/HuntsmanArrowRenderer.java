/*
 * Renders the Huntsman arrow through GeckoLib, with a team-coloured trail while in flight and an
 * extra flame pass when the arrow is flaming. m_7392_ passes the trail points to
 * ProjectileTrailRenderer before calling the GeckoLib render, which then runs the FlameLayer added
 * in the constructor. The base texture and the flame texture both come from HuntsmanArrowModel,
 * through getTextureResource and getFlameTextureResource. Because the layer redraws the
 * already-posed model, applyRotations orients both passes.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.HuntsmanArrowModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class HuntsmanArrowRenderer extends GeoEntityRenderer<HuntsmanArrowEntity> {

    public HuntsmanArrowRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new HuntsmanArrowModel());
        this.f_114477_ = 0.05F;
        this.addRenderLayer(new FlameLayer(this));
    }

    @Override
    protected void applyRotations(HuntsmanArrowEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        // Yaw and pitch come from partialTick with f_19859_ and f_19860_ and the current m_146908_
        // and m_146909_ values; the rotationYaw argument is ignored. Yaw is applied before the
        // negated pitch, and swapping the two would change the arrow's orientation.
        float yaw   = Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_());
        float pitch = Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_());
        poseStack.m_252781_(Axis.f_252436_.m_252977_( yaw));
        poseStack.m_252781_(Axis.f_252529_.m_252977_( - pitch));
    }

    @Override
    public ResourceLocation m_5478_(HuntsmanArrowEntity animatable) {
        return ((HuntsmanArrowModel) getGeoModel()).getTextureResource(animatable);
    }

    @Override
    public void m_7392_(HuntsmanArrowEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // Arrows for which isInGround is true skip the trail entirely, but the model is still
        // drawn below.
        if (!entity.isInGround()) {
            final float r, g, b;
            // BLU gets (0.20, 0.35, 1.0) and anything else gets (1.0, 0.15, 0.15). r, g and b are
            // final, so each branch must assign all three.
            if (entity.isBluTeam()) {
                r = 0.20f;
                g = 0.35f;
                b = 1.0f;
            } else {
                r = 1.0f;
                g = 0.15f;
                b = 0.15f;
            }

            ProjectileTrailRenderer.render(
                    entity,
                    entity.getTrailPointsNewestFirst(),
                    poseStack,
                    bufferSource,
                    partialTick,
                    r,
                    g,
                    b
            );
        }

        // Runs on both paths, after the trail when there is one, so the model and its FlameLayer
        // are always drawn.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Cast bridge for GeckoLib's GeoAnimatable lookup. Any argument that is not a
     * HuntsmanArrowEntity throws a ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((HuntsmanArrowEntity) animatable);
    }

    /**
     * Second GeckoLib pass that draws a separate flame texture over the arrow model instead of
     * tinting the base texture.
     */
    private static final class FlameLayer extends GeoRenderLayer<HuntsmanArrowEntity> {
        FlameLayer(GeoEntityRenderer<HuntsmanArrowEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(
                PoseStack poseStack,
                HuntsmanArrowEntity animatable,
                BakedGeoModel bakedModel,
                RenderType baseRenderType,
                MultiBufferSource bufferSource,
                VertexConsumer buffer,
                float partialTick,
                int packedLight,
                int packedOverlay
        ) {
            // Non-flaming arrows leave here, so no flame overlay is drawn for them.
            if (!animatable.isFlamingArrow()) {
                return;
            }

            // This is a different lookup from the base getTextureResource, so the overlay maps its
            // own image onto the same model UVs.
            ResourceLocation texture = ((HuntsmanArrowModel) getRenderer().getGeoModel()).getFlameTextureResource(animatable);
            var eyes = RenderType.m_110488_(texture);

            // The colour is fixed at opaque white, so the flame texture looks the same for every
            // team. OverlayTexture.f_118083_ is passed instead of the incoming packedOverlay, and
            // 0xF000F0 replaces packedLight.
            getRenderer().reRender(
                    bakedModel,
                    poseStack,
                    bufferSource,
                    animatable,
                    eyes,
                    bufferSource.m_6299_(eyes),
                    partialTick,
                    0xF000F0,
                    OverlayTexture.f_118083_,
                    1.0f,
                    1.0f,
                    1.0f,
                    1.0f
            );
        }
    }
}
