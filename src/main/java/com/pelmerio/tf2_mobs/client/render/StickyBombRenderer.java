/*
 * Draws the stickybomb with GeckoLib, turning it from the entity's rotation the same way the
 * rocket renderers do and taking its texture from StickyBombModel. Unlike the rocket renderers,
 * its extra fixed-light pass runs only for crit bombs. That layer is the only place this class
 * applies a team tint, because the class makes no colour change to the base pass.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.StickyBombModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.StickyBombEntity;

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

@OnlyIn(Dist.CLIENT)
public class StickyBombRenderer extends GeoEntityRenderer<StickyBombEntity> {

    public StickyBombRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new StickyBombModel());
        // f_114477_ is 0.12F here, a little below the 0.15F that the rocket renderers set.
        this.f_114477_ = 0.12F;
        // This layer does nothing unless the bomb is a crit, so most frames of a normal bomb get
        // only the base pass.
        this.addRenderLayer(new FullbrightCritLayer(this));
    }

    @Override
    protected void applyRotations(StickyBombEntity e, PoseStack ps, float age, float rotY, float partialTick) {
        // Yaw and pitch are each computed from partialTick, a stored field and the current getter,
        // then applied yaw first and pitch negated. This order and sign match the rocket
        // renderers.
        float yaw   = Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_());
        float pitch = Mth.m_14179_(partialTick, e.f_19860_, e.m_146909_());

        ps.m_252781_(Axis.f_252436_.m_252977_(yaw));
        ps.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(StickyBombEntity animatable) {
        // The cast relies on the constructor having passed a StickyBombModel to super.
        return ((StickyBombModel) this.getGeoModel()).getTextureResource(animatable);
    }

    /**
     * This overload forwards to m_5478_ through a cast, so callers must pass a StickyBombEntity or
     * it throws ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((StickyBombEntity) animatable);
    }

    private static final class FullbrightCritLayer extends GeoRenderLayer<StickyBombEntity> {

        FullbrightCritLayer(GeoEntityRenderer<StickyBombEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack ps,
                           StickyBombEntity anim,
                           BakedGeoModel baked,
                           RenderType baseType,
                           MultiBufferSource src,
                           VertexConsumer buf,
                           float pt,
                           int packedLight,
                           int packedOverlay) {

            // A bomb that is not a crit returns before any texture lookup or buffer request, so it
            // draws nothing extra.
            if (!anim.isCrit()) {
                return;
            }

            // The texture comes from the renderer's model, so the glow copy uses the same image as
            // the base pass.
            ResourceLocation tex = ((StickyBombModel) this.getRenderer().getGeoModel()).getTextureResource(anim);
            RenderType eyes = RenderType.m_110488_(tex);

            float r = 1.0F, g = 1.0F, b = 1.0F, a = 1.0F;

            // Starting from white, k = 0.6 leaves 0.4 on each dimmed channel: BLU becomes (0.4,
            // 0.4, 1.0) and any other team becomes (1.0, 0.4, 0.4), with each value passed through
            // m_14036_ with bounds 0 and 1.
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

            // Redraws the model in the eyes RenderType with 15728880 in place of packedLight, so
            // the tinted copy does not use the incoming packedLight.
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
