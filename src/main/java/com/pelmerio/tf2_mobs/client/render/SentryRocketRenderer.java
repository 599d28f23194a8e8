/*
 * Draws the sentry rocket projectile with GeckoLib. The renderer turns the model from the entity's
 * yaw and pitch on each frame and takes its texture from SentryRocketModel. A nested layer then
 * draws the same baked model a second time, using that texture through the RenderType built by
 * m_110488_ and a fixed light value. The second pass has no tint, so every sentry rocket gets the
 * same extra pass whatever its state.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.SentryRocketModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;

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
public class SentryRocketRenderer extends GeoEntityRenderer<SentryRocketEntity> {

    public SentryRocketRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new SentryRocketModel());
        this.f_114477_ = 0.15F;
        // The layer is added once per renderer instance, so every rocket this renderer draws goes
        // through the extra pass.
        this.addRenderLayer(new FullbrightLayer(this));
    }

    @Override
    protected void applyRotations(SentryRocketEntity e, PoseStack pose, float age, float rotY, float partialTick) {
        // Yaw and pitch are each computed from partialTick, a stored field and the current getter,
        // so the pose depends on how far the frame is into the tick and not only on the last
        // tick's values.
        float yaw = Mth.m_14179_(partialTick, e.f_19859_, e.m_146908_());
        float pitch = Mth.m_14179_(partialTick, e.f_19860_, e.m_146909_());

        // Yaw is applied before pitch, and pitch is negated. Both the order and the sign decide
        // which way the model faces, so changing either turns the model differently.
        pose.m_252781_(Axis.f_252436_.m_252977_(yaw));
        pose.m_252781_(Axis.f_252529_.m_252977_(-pitch));
    }

    @Override
    public ResourceLocation m_5478_(SentryRocketEntity animatable) {
        // The cast relies on the constructor having passed a SentryRocketModel to super.
        return ((SentryRocketModel) this.getGeoModel()).getTextureResource(animatable);
    }

    /**
     * This overload takes any GeoAnimatable and forwards to m_5478_ through a cast, so callers
     * must pass a SentryRocketEntity or the cast throws ClassCastException.
     */
    public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
        return m_5478_((SentryRocketEntity) animatable);
    }

    private static final class FullbrightLayer extends GeoRenderLayer<SentryRocketEntity> {
        FullbrightLayer(GeoEntityRenderer<SentryRocketEntity> renderer) {
            super(renderer);
        }

        @Override
        public void render(PoseStack ps, SentryRocketEntity anim, BakedGeoModel baked, RenderType baseType,
                           MultiBufferSource src, VertexConsumer buf, float pt, int packedLight, int packedOverlay) {
            ResourceLocation tex = ((SentryRocketModel) this.getRenderer().getGeoModel()).getTextureResource(anim);
            RenderType eyes = RenderType.m_110488_(tex);

            // Draws the model again into the buffer for the eyes RenderType, with 15728880 in
            // place of packedLight and full white and alpha, so this pass ignores the incoming
            // light and adds no tint. The buf and baseType arguments are not used.
            this.getRenderer().reRender(baked, ps, src, anim, eyes, src.m_6299_(eyes), pt,
                    15728880, packedOverlay,
                    1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
