/*
 * Draws a flat, team-coloured pulse square for a living entity that has the buff banner effect,
 * given a pose stack, buffer source and vertical placement from the caller. Each 40-tick cycle,
 * the first 20 ticks grow the square and fade it out, and the last 20 ticks draw nothing. The BLU
 * texture is used when the entity's team is BLU, and the red texture otherwise.
 */
package com.pelmerio.tf2_mobs.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Matrix4f;

public final class BuffBannerPulseRenderer {
    private static final ResourceLocation RED_TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/effect/buff_banner_pulse_red.png");
    private static final ResourceLocation BLU_TEXTURE = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/effect/buff_banner_pulse_blu.png");

    private BuffBannerPulseRenderer() {
    }

    public static void render(LivingEntity entity, PoseStack poseStack, MultiBufferSource bufferSource, float partialTick, int packedOverlay, float yOffset, float normalY) {
        if (!entity.isAlive() || entity.isInvisible() || !entity.hasEffect(ModEffects.BUFF_BANNER)) {
            return;
        }

        // The cycle repeats every 40 ticks, and partialTick keeps the motion smooth between ticks;
        // for example, tickCount 45 with partialTick 0 gives 5 / 40 = 0.125.
        float loopProgress = ((float) entity.tickCount + partialTick) % 40.0F / 40.0F;
        if (loopProgress > 0.5F) {
            return; // Only pulse during the first half of each cycle
        }

        // Maps the visible half-cycle 0..0.5 onto 0..1; loopProgress 0.25 gives progress 0.5,
        // scale 0.7 and alpha 0.25.
        float progress = loopProgress / 0.5F;
        float scale = Mth.lerp(progress, 0.4F, 1.0F);
        float alpha = (1.0F - progress) * (1.0F - progress);
        ResourceLocation texture = Tf2Teams.getTeam(entity) == Tf2Team.BLU ? BLU_TEXTURE : RED_TEXTURE;
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(texture));
        poseStack.pushPose();

        Matrix4f pose = poseStack.last().pose();
        // The square spans 2.5 blocks across at full scale and 1.0 at the start of a pulse.
        float halfSize = 1.25F * scale;
        int light = LightTexture.FULL_BRIGHT;
        // The quadratic fade is floored at 120, so the pulse never becomes fainter than about half
        // opacity; alpha 0.25 gives 63, which is raised to 120.
        int baseAlpha = Mth.clamp((int)(alpha * 255.0F), 120, 255);

        // The four corners lie in one horizontal plane at yOffset and map the texture's corners in
        // order around the quad.
        vertex(consumer, pose, -halfSize, yOffset, -halfSize, 0.0F, 1.0F, 255, baseAlpha, light, packedOverlay, normalY);
        vertex(consumer, pose, -halfSize, yOffset, halfSize, 0.0F, 0.0F, 255, baseAlpha, light, packedOverlay, normalY);
        vertex(consumer, pose, halfSize, yOffset, halfSize, 1.0F, 0.0F, 255, baseAlpha, light, packedOverlay, normalY);
        vertex(consumer, pose, halfSize, yOffset, -halfSize, 1.0F, 1.0F, 255, baseAlpha, light, packedOverlay, normalY);

        poseStack.popPose();
    }

    /**
     * The same value is used for all three colour channels, so 255 leaves the texture untinted;
     * the normal points straight along Y, with its sign and size taken from normalY.
     */
    private static void vertex(VertexConsumer consumer, Matrix4f pose, float x, float y, float z, float u, float v, int red, int alpha, int light, int overlay, float normalY) {
        consumer.addVertex(pose, x, y, z).setColor(red, red, red, alpha).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(0.0F, normalY, 0.0F);
    }
}
