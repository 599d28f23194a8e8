package com.pelmerio.tf2_mobs.client.render.projectiles;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.FlameProjectileEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws a flame projectile as a single camera-facing, fullbright fire
 * sprite whose size grows with the entity's age.
 */
public class FlameProjectileRenderer extends EntityRenderer<FlameProjectileEntity> {

    /** Vanilla flame particle sprite. */
    private static final ResourceLocation TEXTURE =
            ResourceLocation.withDefaultNamespace("textures/particle/flame.png");

    /** World-space edge length of the fully grown flame sprite. */
    private static final float BASE_SCALE = 1.5f;

    /** Fraction of {@link #BASE_SCALE} the sprite starts from. */
    private static final float MIN_SCALE = 0.35f;

    /** Ticks over which the flame grows to full size after spawning. */
    private static final float GROW_TICKS = 6f;

    public FlameProjectileRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(FlameProjectileEntity entity, float entityYaw, float partialTicks,
                       PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        poseStack.pushPose();

        // Smoothstep ramp-up from the minimum size to full size.
        float age = entity.tickCount + partialTicks;
        // Clamping makes t stay at 1 after GROW_TICKS, so the sprite stops growing; for example,
        // at age 3, t is 0.5.
        float t = Mth.clamp(age / GROW_TICKS, 0f, 1f);
        // With t at 0.5, ease is 0.5 and the scale is 1.5 times 0.675, about 1.01; at t 0 the
        // scale is 0.525.
        float ease = t * t * (3f - 2f * t);
        float scale = BASE_SCALE * Mth.lerp(ease, MIN_SCALE, 1f);

        // Camera-facing billboard.
        poseStack.mulPose(this.entityRenderDispatcher.cameraOrientation());
        // Uniform scale keeps the square sprite square, and the push/pop pair confines it to this
        // draw.
        poseStack.scale(scale, scale, scale);

        int colour = renderColour(entity);

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.entityTranslucent(TEXTURE));
        PoseStack.Pose pose = poseStack.last();
        float s = 0.5f;

        // The corners are wound counter-clockwise with u flipped, as on the energy ball, so the
        // sprite faces the camera unmirrored.
        addVertex(consumer, pose, -s, -s, 0f, 1f, 1f, colour);
        addVertex(consumer, pose,  s, -s, 0f, 0f, 1f, colour);
        addVertex(consumer, pose,  s,  s, 0f, 0f, 0f, colour);
        addVertex(consumer, pose, -s,  s, 0f, 1f, 0f, colour);

        poseStack.popPose();

        super.render(entity, entityYaw, partialTicks, poseStack, bufferSource, packedLight);
    }

    /**
     * ARGB vertex colour at 75% opacity: white for normal flames, tinted
     * blue or red by team for crit flames.
     */
    private static int renderColour(FlameProjectileEntity entity) {
        // Rounds 191.25 to 191 (0xBF) alpha, giving the 75% opacity.
        int alpha = Math.round(255f * 0.75f);
        int r = 0xFF;
        int g = 0xFF;
        int b = 0xFF;

        if (entity.isCrit()) {
            if (entity.isBluTeam()) {
                // Crit tint lowers two channels to 0x66, leaving blue or red dominant.
                r = 0x66;
                g = 0x66;
            } else {
                g = 0x66;
                b = 0x66;
            }
        }
        // Packs the value as ARGB, the layout setColor expects for the int overload.
        return (alpha << 24) | (r << 16) | (g << 8) | b;
    }

    private static void addVertex(VertexConsumer consumer, PoseStack.Pose pose,
                                  float x, float y, float z, float u, float v, int color) {
        consumer.addVertex(pose.pose(), x, y, z)
                .setColor(color)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(pose, 0f, 1f, 0f);
    }

    @Override
    public ResourceLocation getTextureLocation(FlameProjectileEntity entity) {
        return TEXTURE;
    }
}
