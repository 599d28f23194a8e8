/*
 * Renders the thrown sandvich through GeckoLib with SandwichModel, setting the inherited field
 * f_114477_ to 0.15 and choosing its RenderType from the texture alone.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.model.SandwichModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

public class SandvichRenderer extends GeoEntityRenderer<SandvichEntity> {
	public SandvichRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new SandwichModel());
		this.f_114477_ = 0.15f;
	}

	/**
	 * Every argument except texture is ignored, so the same texture always yields the same render
	 * type.
	 */
	public RenderType getRenderType(SandvichEntity animatable, float partialTicks, PoseStack poseStack,
			MultiBufferSource bufferSource, VertexConsumer buffer, int packedLight,
			ResourceLocation texture) {

		return RenderType.m_110473_(texture);
	}
}
