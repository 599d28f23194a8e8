/*
 * Renders Saxton Hale with GeckoLib and makes his hand bones glow. In renderRecursively, bones
 * named as the right wrist or hand are blended toward blue and lit full-bright while a sweep is
 * charged or playing. Left wrist or hand bones are blended toward red while a punch is ready or
 * its glow counter is positive. Every other bone passes through with its colour unpacked and
 * repacked unchanged.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.model.SaxtonHaleModel;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;

import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SaxtonHaleRenderer extends GeoEntityRenderer<SaxtonHaleEntity>{
    /**
     * Uses the Saxton Hale GeckoLib model and a 0.8-block shadow.
     */
    public SaxtonHaleRenderer(EntityRendererProvider.Context context) {
        super(context, new SaxtonHaleModel<>());
        this.shadowRadius = 0.8f;
    }

    // Blend weight for the punch hand tint.
    private static final float TINT_K = 0.92f;

    // Punch hand (left hand) glow — vivid red.
    private static final float PUNCH_R = 1.00f;
    private static final float PUNCH_G = 0.15f;
    private static final float PUNCH_B = 0.15f;

    // Hand bones render full-bright and tinted while the sweep or punch glow is active.
    @Override
    public void renderRecursively(PoseStack poseStack, SaxtonHaleEntity animatable, GeoBone bone,
                              RenderType renderType, MultiBufferSource bufferSource,
                              VertexConsumer buffer, boolean isReRender, float partialTick,
                              int packedLight, int packedOverlay, int colour) {
        // Bone names are compared exactly, and the right and left name sets do not overlap, so at
        // most one tint applies to a bone.
        String name = bone.getName();
        boolean rightHand = "Right_wrist".equals(name) || "Right_hand".equals(name);
        boolean leftHand = "Left_wrist".equals(name) || "Left_hand".equals(name);
        boolean sweepActive = animatable.getSweepAnimTicksClient() > 0;
        // The sweep glow shows while the charge is ready and also while the sweep animation
        // counter is still positive.
        boolean sweepGlow = animatable.isSweepingChargeReadyClient() || sweepActive;
        // The punch glow likewise shows when the punch is ready or while its glow counter runs.
        boolean punchGlow = animatable.isSaxtonPunchReadyClient() || animatable.getSaxtonPunchGlowTicksClient() > 0;

        float a = ((colour >>> 24) & 0xFF) / 255f;
        float r = ((colour >>> 16) & 0xFF) / 255f;
        float g = ((colour >>> 8) & 0xFF) / 255f;
        float b = (colour & 0xFF) / 255f;

        // With k = 0.95, a white base becomes r = 0.05 + 0.076 ≈ 0.13, g = 0.05 + 0.0475 ≈ 0.10
        // and b = 1.0. Full-bright light makes the blue ignore world lighting.
        if (rightHand && sweepGlow) {
            packedLight = LightTexture.FULL_BRIGHT;
            // Sweeping hand glow — intense blue.
            float k = 0.95f;
            float sweepR = 0.08f;
            float sweepG = 0.05f;
            float sweepB = 1.00f;
            r = Mth.clamp(r * (1f - k) + sweepR * k, 0f, 1f);
            g = Mth.clamp(g * (1f - k) + sweepG * k, 0f, 1f);
            b = Mth.clamp(b * (1f - k) + sweepB * k, 0f, 1f);
        }
        // With TINT_K = 0.92, a white base becomes r = 0.08 + 0.92 = 1.0 and g = b = 0.08 + 0.138
        // = 0.218.
        if (leftHand && punchGlow) {
            packedLight = LightTexture.FULL_BRIGHT;
            float k = TINT_K;
            r = Mth.clamp(r * (1f - k) + PUNCH_R * k, 0f, 1f);
            g = Mth.clamp(g * (1f - k) + PUNCH_G * k, 0f, 1f);
            b = Mth.clamp(b * (1f - k) + PUNCH_B * k, 0f, 1f);
        }

        // Alpha is never changed here, so 0xFF unpacks to 1.0 and repacks to 255.
        int finalColour = (Mth.clamp(Math.round(a * 255f), 0, 255) << 24) |
                (Mth.clamp(Math.round(r * 255f), 0, 255) << 16) |
                (Mth.clamp(Math.round(g * 255f), 0, 255) << 8) |
                Mth.clamp(Math.round(b * 255f), 0, 255);
        // Passes on the possibly overridden light value along with the tinted colour.
        super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, finalColour);
    }
}
