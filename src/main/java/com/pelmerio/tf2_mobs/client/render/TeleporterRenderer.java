/*
 * Draws teleporter entities with a GeckoLib model, then adds a glow pass through the layer
 * registered in the constructor. GeckoLib calls that layer during the entity's render. It draws
 * only the model's "Glow" bone again, full-bright, with a texture chosen by the entity's team.
 * Nothing extra is drawn unless the entity reports visual state 2 and the model has a bone named
 * Glow.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.model.TeleporterModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

public class TeleporterRenderer<T extends AbstractTeleporterEntity>
		extends GeoEntityRenderer<T> {
	public TeleporterRenderer(EntityRendererProvider.Context context) {
		super(context, new TeleporterModel<>());
		this.shadowRadius = 0.4F;
		this.addRenderLayer(new TeleporterGlowLayer<>(this));
	}

	@Override
	public ResourceLocation getTextureLocation(T animatable) {
		// The texture is whatever the model resolves for this entity, so the model alone decides
		// the base texture.
		return getGeoModel().getTextureResource(animatable);
	}

	/**
	 * Holds no state between frames: the texture choice and the bone lookup are redone on every
	 * render call.
	 */
	private static final class TeleporterGlowLayer<E extends AbstractTeleporterEntity & GeoAnimatable>
			extends GeoRenderLayer<E> {
		private static final ResourceLocation RED_GLOW = ResourceLocation.fromNamespaceAndPath(
				"tf2_mobs", "textures/entity/red_glow.png");

		private static final ResourceLocation BLU_GLOW = ResourceLocation.fromNamespaceAndPath(
				"tf2_mobs", "textures/entity/blu_glow.png");

		private TeleporterGlowLayer(GeoRenderer<E> renderer) {
			super(renderer);
		}

		@Override
		public void render(
				PoseStack poseStack,
				E animatable,
				BakedGeoModel bakedModel,
				RenderType baseRenderType,
				MultiBufferSource bufferSource,
				VertexConsumer baseBuffer,
				float partialTick,
				int packedLight,
				int packedOverlay) {
			// Glow is only drawn in visual state 2
			if (animatable.getVisualState() != 2) {
				return;
			}

			// Any team other than BLU, including no team, gets the red glow.
			ResourceLocation glowTexture = Tf2Teams.getTeam(animatable) == Tf2Team.BLU
					? BLU_GLOW
					: RED_GLOW;
			// The eyes render type draws the texture without world lighting, which makes the bone
			// look lit in the dark.
			RenderType renderType = RenderType.eyes(glowTexture);
			VertexConsumer buffer = bufferSource.getBuffer(renderType);

			// The bone is looked up by exact name. A model without it simply gets no glow.
			GeoBone glow = bakedModel.getBone("Glow").orElse(null);
			if (glow == null) {
				return;
			}

			// The push happens inside this layer and the pop sits in a finally block, so the pose
			// stack stays balanced for later layers even if rendering throws.
			poseStack.pushPose();
			try {
				// FULL_BRIGHT ignores the light passed in, and NO_OVERLAY drops the hurt tint. The
				// colour -1 is 0xFFFFFFFF, opaque white, so the glow texture's colours pass
				// through unchanged.
				getRenderer().renderRecursively(
						poseStack,
						animatable,
						glow,
						renderType,
						bufferSource,
						buffer,
						false,
						partialTick,
						LightTexture.FULL_BRIGHT,
						OverlayTexture.NO_OVERLAY,
						-1);
			} finally {
				poseStack.popPose();
			}
		}
	}
}
