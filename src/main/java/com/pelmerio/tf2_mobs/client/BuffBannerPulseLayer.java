package com.pelmerio.tf2_mobs.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

/**
 * Draws the Buff Banner pulse ring under entities with vanilla renderers, as the GeckoLib
 * BuffBannerPulseGeoLayers do for the mercs.
 */
public class BuffBannerPulseLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {

    public BuffBannerPulseLayer(RenderLayerParent<T, M> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource buffer, int packedLight, T entity,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        // Layers draw in the model's flipped space (y down, feet at 1.501); turning it back puts
        // the origin at the feet with y up, so the ring uses the same offset and normal as the
        // GeckoLib layers.
        poseStack.pushPose();
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        // After the flip this translate moves the origin 1.501 down in the flipped space, which
        // lands on the feet in model space.
        poseStack.translate(0.0F, -1.501F, 0.0F);
        BuffBannerPulseRenderer.render(entity, poseStack, buffer, partialTicks, OverlayTexture.NO_OVERLAY, 0.04f, 1.0f);
        // Popping undoes the flip and offset, so later layers draw in the model's own space again.
        poseStack.popPose();
    }
}
