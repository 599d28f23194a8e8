/*
 * Draws the soldier rocket with GeckoLib, turning it from the entity's rotation the same way the
 * sentry rocket renderer does, and adds a fixed-light second pass from a nested layer. When the
 * rocket reports isCrit, both passes are tinted by team: BLU keeps blue and scales red and green,
 * and any other team keeps red and scales green and blue, each by 0.4. The base pass applies that
 * tint in renderRecursively at root bones only. The layer works out its own colour starting from
 * white, so the two tints never multiply together.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.SoldierRocketModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SoldierRocketEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class SoldierRocketRenderer extends GeoEntityRenderer<SoldierRocketEntity> {

    public SoldierRocketRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SoldierRocketModel());
        this.f_114477_ = 0.15F;
        this.addRenderLayer(new FullbrightLayer(this));
    }

    /**
     * Uses the same steps as the other projectile renderers: yaw, then negated pitch, each
     * computed with partialTick from a stored field and the current getter.
     */
    @Override
    protected void applyRotations(SoldierRocketEntity e, PoseStack pose, float age, float rotY, float partialTick) {

        float yaw = Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_());
        float pitch = Mth.m_14179_(partialTick, e.f_19860_, e.m_146909_());

        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(SoldierRocketEntity animatable) {
        // The cast relies on the constructor having passed a SoldierRocketModel to super.
        return ((SoldierRocketModel) this.getGeoModel()).getTextureResource(animatable);
    }

    /**
     * Only this call's copies of the colour arguments change before it delegates to super, so the
     * caller's values are left alone.
     */
    @Override
    public void renderRecursively(PoseStack poseStack, SoldierRocketEntity animatable, GeoBone bone,
                                  RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
                                  boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                                  float red, float green, float blue, float alpha) {

        // The tint applies only when all three conditions hold: the rocket is a crit, this is not
        // a re-render, and the bone has no parent. Without the root check, children would be
        // scaled again, and 0.4 would become 0.16.
        if (animatable.isCrit() && !isReRender && bone.getParent() == null) {
            // k is the share taken off each dimmed channel, so those channels are multiplied by 1
            // - k = 0.4.
            final float k = 0.6F;

            // Worked example with an input of 1.0 on every channel: BLU gives red 0.4, green 0.4
            // and blue 1.0, and any other team gives red 1.0, green 0.4 and blue 0.4. Each product
            // is passed through m_14036_ with bounds 0 and 1.
            if (animatable.isBluTeam()) {
                red   = net.minecraft.util.Mth.m_14036_(red   * (1.0F - k), 0.0F, 1.0F);
                green = net.minecraft.util.Mth.m_14036_(green * (1.0F - k), 0.0F, 1.0F);
                blue  = net.minecraft.util.Mth.m_14036_(blue  *  1.0F, 0.0F, 1.0F);
            } else {
                red   = net.minecraft.util.Mth.m_14036_(red   *  1.0F, 0.0F, 1.0F);
                green = net.minecraft.util.Mth.m_14036_(green * (1.0F - k), 0.0F, 1.0F);
                blue  = net.minecraft.util.Mth.m_14036_(blue  * (1.0F - k), 0.0F, 1.0F);
            }
        }

        // The tint is applied once at the root bones and passed down to their children;
        // re-render passes bring their own colour.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer,
                isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }

    /**
     * This overload forwards to m_5478_ through a cast, so callers must pass a SoldierRocketEntity
     * or it throws ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((SoldierRocketEntity) animatable);
    }


    private static final class FullbrightLayer extends GeoRenderLayer<SoldierRocketEntity> {
        FullbrightLayer(GeoEntityRenderer<SoldierRocketEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack ps,
                           SoldierRocketEntity anim,
                           BakedGeoModel baked,
                           RenderType baseType,
                           MultiBufferSource src,
                           VertexConsumer buf,
                           float pt,
                           int packedLight,
                           int packedOverlay) {

            // The texture is looked up from the renderer's model on each call, so the layer uses
            // the same texture as the base pass.
            ResourceLocation tex = ((SoldierRocketModel) this.getRenderer().getGeoModel()).getTextureResource(anim);
            RenderType eyes = RenderType.m_110488_(tex);

            // Starting from white instead of the base pass's colour keeps the layer's tint
            // independent of the root-bone tint.
            float r = 1.0F, g = 1.0F, b = 1.0F, a = 1.0F;

            // A crit uses the same team factors as renderRecursively, giving (0.4, 0.4, 1.0) for
            // BLU and (1.0, 0.4, 0.4) for any other team. A rocket that is not a crit keeps white.
            if (anim.isCrit()) {
                final float k = 0.6F;

                if (anim.isBluTeam()) {
                    r = net.minecraft.util.Mth.m_14036_(r * (1.0F - k), 0.0F, 1.0F);
                    g = net.minecraft.util.Mth.m_14036_(g * (1.0F - k), 0.0F, 1.0F);
                    b = net.minecraft.util.Mth.m_14036_(b *  1.0F, 0.0F, 1.0F);
                } else {
                    r = net.minecraft.util.Mth.m_14036_(r *  1.0F, 0.0F, 1.0F);
                    g = net.minecraft.util.Mth.m_14036_(g * (1.0F - k), 0.0F, 1.0F);
                    b = net.minecraft.util.Mth.m_14036_(b * (1.0F - k), 0.0F, 1.0F);
                }
            }

            // Re-renders the whole baked model with the eyes RenderType, with 15728880 in place of
            // packedLight and with the colour chosen above.
            this.getRenderer().reRender(
                    baked, ps, src, anim,
                    eyes,
                    src.m_6299_(eyes),
                    pt,
                    15728880,
                    packedOverlay,
                    r, g, b, a
            );
        }
    }
}
