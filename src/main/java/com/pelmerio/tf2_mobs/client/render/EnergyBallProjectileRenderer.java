/*
 * Draws the energy ball as one textured quad rather than a model. m_7392_ rotates the pose by the
 * orientation taken from f_114476_ and scales it by m_20205_ and m_20206_. It then writes four
 * white, opaque vertices with 0xF000F0 light into a buffer for the texture that m_5478_ picks. BLU
 * entities get BLU_TEXTURE and every other entity gets RED_TEXTURE.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.EnergyBallProjectileEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix3f;
import org.joml.Matrix4f;

/**
 * Renders the energy ball projectile as a camera-facing, fullbright team-coloured texture.
 */
public class EnergyBallProjectileRenderer extends EntityRenderer<EnergyBallProjectileEntity> {
    private static final ResourceLocation RED_TEXTURE = new ResourceLocation("tf2_mobs", "textures/particle/red_energy_orb.png");
    private static final ResourceLocation BLU_TEXTURE = new ResourceLocation("tf2_mobs", "textures/particle/blu_energy_orb.png");

    public EnergyBallProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(EnergyBallProjectileEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.m_85836_();

        float width = entity.m_20205_();
        float height = entity.m_20206_();

        poseStack.m_252781_(this.f_114476_.m_253208_());
        // The quad spans −0.5 to 0.5, so scaling x and z by width and y by height sizes it to the
        // entity. For example, width 0.5 and height 0.5 give a quad 0.5 across.
        poseStack.m_85841_(width, height, width);

        VertexConsumer vertexConsumer = bufferSource.m_6299_(RenderType.m_110473_(m_5478_(entity)));
        PoseStack.Pose pose = poseStack.m_85850_();
        Matrix4f matrix = pose.m_252922_();
        Matrix3f normal = pose.m_252943_();

        int fullbright = 0xF000F0;

        // Corners go (−,−), (+,−), (+,+), (−,+). u runs from 1 to 0 as x grows, so the texture is
        // mirrored left to right. v runs from 1 to 0 as y grows, so the v = 0 row sits on the top
        // edge.
        addVertex(vertexConsumer, matrix, normal, -0.5f, -0.5f, 0.0f, 1.0f, 1.0f, fullbright);
        addVertex(vertexConsumer, matrix, normal, 0.5f, -0.5f, 0.0f, 0.0f, 1.0f, fullbright);
        addVertex(vertexConsumer, matrix, normal, 0.5f, 0.5f, 0.0f, 0.0f, 0.0f, fullbright);
        addVertex(vertexConsumer, matrix, normal, -0.5f, 0.5f, 0.0f, 1.0f, 0.0f, fullbright);

        poseStack.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
    }

    /**
     * Appends one vertex, one field per call in this order: the position through matrix, colour
     * 255 on all four channels, UV, OverlayTexture.f_118083_, the given light, and a constant (0,
     * 1, 0) normal passed with normal.
     */
    private static void addVertex(VertexConsumer vertexConsumer, Matrix4f matrix, Matrix3f normal,
                                  float x, float y, float z, float u, float v, int packedLight) {
        vertexConsumer.m_252986_(matrix, x, y, z)
                .m_6122_(255, 255, 255, 255)
                .m_7421_(u, v)
                .m_86008_(OverlayTexture.f_118083_)
                .m_85969_(packedLight)
                .m_252939_(normal, 0.0f, 1.0f, 0.0f)
                .m_5752_();
    }

    @Override
    public ResourceLocation m_5478_(EnergyBallProjectileEntity entity) {
        return entity.isBluTeam() ? BLU_TEXTURE : RED_TEXTURE;
    }
}
