/*
 * For living entities under the UBER effect, draws a slightly enlarged translucent copy of the
 * entity's own model, tinted blue for BLU and red for any other team. Dead, invisible and
 * MercEntity entities are skipped. The parent model is posed for the current frame before this
 * copy is drawn, so the tint follows the entity's animation.
 */
package com.pelmerio.tf2_mobs.client.render.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.common.registry.ModEffects;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class UberTeamOverlayLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
	private static final ResourceLocation TEXTURE = ResourceLocation
			.fromNamespaceAndPath("tf2_mobs", "textures/misc/uber_overlay.png");
	private static final float ALPHA = 0.7f;

	public UberTeamOverlayLayer(RenderLayerParent<T, M> parent) {
		super(parent);
	}

	@Override
	public void render(
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight,
			T entity,
			float limbSwing,
			float limbSwingAmount,
			float partialTicks,
			float ageInTicks,
			float netHeadYaw,
			float headPitch) {
		if (!entity.isAlive()) {
			return;
		}

		if (entity.isInvisible()) {
			return;
		}

		// MercEntity instances never get this overlay from this layer.
		if (entity instanceof MercEntity) {
			return;
		}

		if (!entity.hasEffect(ModEffects.UBER)) {
			return;
		}

		Tf2Team team = Tf2Teams.getTeam(entity);
		float r;
		float g;
		float b;
		// Only BLU gets the blue tint; any other team, including none, falls to the red branch.
		if (team == Tf2Team.BLU) {
			r = 0.2f;
			g = 0.2f;
			b = 1.0f;
		} else {
			r = 1.0f;
			g = 0.15f;
			b = 0.15f;
		}

		// Red team example: 0.7 gives 178 (0xB2), and 0.15 gives 38 (0x26), so the colour is
		// 0xB2FF2626. For BLU, 0.2 gives 51, so the colour is 0xB23333FF.
		int color = packColor(ALPHA, r, g, b);

		M model = getParentModel();
		// The parent model is shared, so it is posed again for this entity and frame before the
		// overlay copy is drawn.
		model.prepareMobModel(entity, limbSwing, limbSwingAmount, partialTicks);
		model.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);

		// Keeps the hurt and death red tint and passes 0 for the white flash.
		int overlay = LivingEntityRenderer.getOverlayCoords(entity, 0.0F);

		poseStack.pushPose();
		// Scaling by 1.001 lifts the overlay just off the model's surface so it does not z-fight
		// with the base skin.
		poseStack.scale(1.001F, 1.001F, 1.001F);
		if (model instanceof HumanoidModel<?> humanoid) {
			// The humanoid hat part is hidden for the overlay and then restored, so the later
			// rendering sees its original visibility.
			boolean previousHatVisibility = humanoid.hat.visible;
			humanoid.hat.visible = false;
			renderModel(poseStack, buffer, packedLight, overlay, model, color);
			humanoid.hat.visible = previousHatVisibility;
		} else {
			renderModel(poseStack, buffer, packedLight, overlay, model, color);
		}
		poseStack.popPose();
	}

	private void renderModel(
			PoseStack poseStack,
			MultiBufferSource buffer,
			int packedLight,
			int overlay,
			M model,
			int color) {
		// The translucent-cull type blends using the packed alpha and skips back faces.
		VertexConsumer consumer = buffer.getBuffer(RenderType.entityTranslucentCull(TEXTURE));
		model.renderToBuffer(poseStack, consumer, packedLight, overlay, color);
	}

	/**
	 * Packs into ARGB, truncating each channel. Inputs are expected in 0 to 1, because a value
	 * above 1 would exceed 255 and spill into the neighbouring byte.
	 */
	private static int packColor(float alpha, float red, float green, float blue) {
		int a = (int) (alpha * 255.0f);
		int r = (int) (red * 255.0f);
		int g = (int) (green * 255.0f);
		int b = (int) (blue * 255.0f);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}
}
