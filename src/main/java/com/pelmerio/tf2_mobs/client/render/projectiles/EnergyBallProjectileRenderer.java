/*
 * Draws an energy ball as one flat, fullbright quad that always faces the camera, textured with a
 * red or blue orb by team. The quad is a unit square scaled to the entity's bounding box. Its
 * rotation and scale are pushed and popped so they end before the base renderer runs.
 */
package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.EnergyBallProjectileEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class EnergyBallProjectileRenderer extends EntityRenderer<EnergyBallProjectileEntity> {

    private static final ResourceLocation RED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/particle/red_energy_orb.png");
    private static final ResourceLocation BLU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/particle/blu_energy_orb.png");

    public EnergyBallProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(EnergyBallProjectileEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        // The push keeps the camera rotation and box scale from carrying into super.render below.
        poseStack.pushPose();

        float w = entity.getBbWidth();
        float h = entity.getBbHeight();

        // Camera-facing billboard
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // A unit square times these factors matches the hitbox: width 0.5 and height 0.5 give a
        // 0.5 by 0.5 quad. Scaling Z has no visible effect because every vertex has z 0.
        poseStack.scale(w, h, w);

        VertexConsumer consumer = bufferSource.getBuffer(
                RenderType.entityTranslucent(getTextureLocation(entity)));

        PoseStack.Pose pose = poseStack.last();
        // This is half the edge, so corners at plus or minus 0.5 span one unit centred on the
        // entity origin.
        float s = 0.5f;

        // The corners run in order from bottom-left. U goes from 1 on the left to 0 on the right,
        // which mirrors the texture horizontally, and V 0 is the top edge.
        addVertex(consumer, pose, -s, -s, 0f, 1f, 1f);
        addVertex(consumer, pose,  s, -s, 0f, 0f, 1f);
        addVertex(consumer, pose,  s,  s, 0f, 0f, 0f);
        addVertex(consumer, pose, -s,  s, 0f, 1f, 0f);

        poseStack.popPose();

        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    private static void addVertex(VertexConsumer consumer, PoseStack.Pose pose,
                                  float x, float y, float z, float u, float v) {
        // Colour -1 has every ARGB bit set, which is opaque white and leaves the texture untinted.
        // Full light makes the orb ignore block and sky light.
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(EnergyBallProjectileEntity entity) {
        // Any entity that is not on the blue team gets the red texture.
        return entity.isBluTeam() ? BLU_TEXTURE : RED_TEXTURE;
    }
}
