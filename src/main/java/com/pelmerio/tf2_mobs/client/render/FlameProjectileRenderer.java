/*
 * Draws each flame projectile as one translucent quad of the vanilla flame particle texture, which
 * grows in over its first ticks. m_7392_ derives a scale from the age f_19797_ plus partialTicks
 * and rotates by the orientation from f_114476_. It picks a colour that stays white unless the
 * entity is a crit, then writes four fullbright vertices through addVertex. Alpha is fixed at
 * 0.75, and m_5478_ always returns the single TEXTURE.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

public class FlameProjectileRenderer extends EntityRenderer<FlameProjectileEntity> {
    private static final ResourceLocation TEXTURE = new ResourceLocation("minecraft", "textures/particle/flame.png");
    /**
     * At full growth BASE_SCALE draws the 1-unit quad 1.5 units wide. Per the smoothstep comment,
     * growth starts from MIN_SCALE, giving 1.5 × 0.35 = 0.525 at age 0.
     */
    private static final float BASE_SCALE = 1.5f;
    private static final float MIN_SCALE = 0.35f;
    private static final float GROW_TICKS = 6.0f;

    public FlameProjectileRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(FlameProjectileEntity entity, float entityYaw, float partialTicks,
                        PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        poseStack.m_85836_();

        float age = entity.f_19797_ + partialTicks;
        // t is the fraction of GROW_TICKS that has passed. At age 3.0, t = 3 / 6 = 0.5, and the
        // smoothstep below gives 0.5 × 0.5 × (3 − 1) = 0.5.
        float t = Mth.m_14036_(age / GROW_TICKS, 0.0f, 1.0f);
        // Smoothstep growth from MIN_SCALE to full size over GROW_TICKS.
        float smooth = t * t * (3.0f - 2.0f * t);
        float baseScale = Mth.m_14179_(smooth, MIN_SCALE, 1.0f);
        float scale = BASE_SCALE * baseScale;

        poseStack.m_252781_(this.f_114476_.m_253208_());
        poseStack.m_85841_(scale, scale, scale);

        float r = 1.0f;
        float g = 1.0f;
        float b = 1.0f;
        float a = 0.75f;

        // Team tint on crits.
        if (entity.isCrit()) {
            // On a crit, k = 0.60 cuts the off-team channels to 1.0 × 0.40. BLU keeps blue full
            // and dims red and green; any other team keeps red full and dims green and blue.
            final float k = 0.60f;
            if (entity.isBluTeam()) {
                r = Mth.m_14036_(r * (1.0f - k), 0.0f, 1.0f);
                g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                b = Mth.m_14036_(b * (1.0f),        0.0f, 1.0f);
            } else {
                r = Mth.m_14036_(r * (1.0f),        0.0f, 1.0f);
                g = Mth.m_14036_(g * (1.0f - k), 0.0f, 1.0f);
                b = Mth.m_14036_(b * (1.0f - k), 0.0f, 1.0f);
            }
        }

        // Channels become 0–255 integers by truncation. For example, alpha 0.75 × 255 = 191.25
        // becomes 191, and a white channel becomes 255.
        int ri = (int)(r * 255.0f);
        int gi = (int)(g * 255.0f);
        int bi = (int)(b * 255.0f);
        int ai = (int)(a * 255.0f);

        // The buffer is fetched for TEXTURE directly, which is the same location m_5478_ returns.
        VertexConsumer vc = buffer.m_6299_(RenderType.m_110473_(TEXTURE));
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f mat = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();
        float half = 0.5f;
        int fullbright = 0xF000F0;

        // Camera-facing billboard quad.
        addVertex(vc, mat, normal, -half, -half, 0, 1, 1, fullbright, ri, gi, bi, ai);
        // Uses the same corner order as the first call, with u falling as x rises and v = 0 on the
        // top edge at y = +half, so the flame image is mirrored horizontally.
        addVertex(vc, mat,  normal, half, -half, 0, 0, 1, fullbright, ri, gi, bi, ai);
        addVertex(vc, mat,  normal, half,  half, 0, 0, 0, fullbright, ri, gi, bi, ai);
        addVertex(vc, mat,  normal, -half,  half, 0, 1, 0, fullbright, ri, gi, bi, ai);

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTicks, poseStack, buffer, packedLight);
    }

    /**
     * Unlike a fixed-white helper, this one takes the colour per call, so the crit tint and the
     * 0.75 alpha reach all four vertices.
     */
    private static void addVertex(VertexConsumer vc, Matrix4f mat, Matrix3f normal, float x, float y, float z,
                                  float u, float v, int packedLight, int r, int g, int b, int a) {
        vc.m_252986_(mat, x, y, z)
                .m_6122_(r, g, b, a)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(FlameProjectileEntity entity) {
        return TEXTURE;
    }
}
