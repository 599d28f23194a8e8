/*
 * Renders the robot Heavy through GeckoLib with one fixed texture. Four layers run after the base
 * model in the order they are added: an emissive eye pass, a muzzle pass while firing, equipped
 * armor on named bones, and the buff banner pulse. m_7392_ scales the whole pose stack by the
 * entity's hitbox scale. renderRecursively adjusts each bone in the base pass: it hides the Eyes
 * bone, blends top-level bones toward a team colour during Uber, and shades the minigun bone while
 * crits show. Layer passes come back through renderRecursively with isReRender true and skip all
 * of this.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.pelmerio.tf2_mobs.client.BuffBannerPulseRenderer;
import com.pelmerio.tf2_mobs.client.model.RobotHeavyModel;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.robots.RobotHeavyEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;
import software.bernie.geckolib.renderer.layer.ItemArmorGeoLayer;

/**
 * Robot Heavy renderer with emissive {@code Eyes} group, muzzle flash, armor
 * layer, and buff banner pulse.
 */
public class RobotHeavyRenderer extends GeoEntityRenderer<RobotHeavyEntity> {
	private static final String MODID = "tf2_mobs";
	/**
	 * Returned by m_5478_ for every entity, whatever its team or state.
	 */
	private static final ResourceLocation TEX = new ResourceLocation(MODID, "textures/entity/robot_heavy.png");
	/**
	 * Used only by RobotHeavyEyesLayer; the Eyes bone is skipped in the base pass, so it shows
	 * only with this texture.
	 */
	private static final ResourceLocation ROBOT_EYES_TEX = new ResourceLocation(MODID, "textures/entity/robot_eyes.png");
	/** Full-bright pass drawn while the entity is firing. */
	private static final ResourceLocation MUZZLE_TEX = new ResourceLocation(MODID, "textures/entity/muzzle_flash.png");

	/** Blend weight toward the team tint while Uber is active. */
	private static final float UBER_TINT_ALPHA = 0.45F;

	public RobotHeavyRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new RobotHeavyModel());
		this.addRenderLayer(new RobotHeavyEyesLayer(this));
		this.addRenderLayer(new MuzzleFlashLayer(this));
		this.addRenderLayer(new RobotHeavyArmorLayer(this));
		this.addRenderLayer(new BuffBannerPulseGeoLayer<>(this));
		// This value is the base that m_7392_ scales and then restores on each render.
		this.f_114477_ = 0.6f;
	}

	@Override
	public ResourceLocation m_5478_(RobotHeavyEntity animatable) {
		return TEX;
	}

	@Override
	public void m_7392_(RobotHeavyEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
		// At scale 1 neither the stack nor the field is touched. At scale 1.5 the field becomes
		// 0.6 × 1.5 = 0.9 for this one call and goes back to 0.6 afterwards. This keeps the
		// scaling from compounding across frames.
		float scale = entity.robotHitboxScale();
		float oldShadow = this.f_114477_;
		if (scale != 1.0F) {
			this.f_114477_ = oldShadow * scale;
			poseStack.m_85836_();
			poseStack.m_85841_(scale, scale, scale);
			super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
			poseStack.m_85849_();
			this.f_114477_ = oldShadow;
			return;
		}

		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	@Override
	public void renderRecursively(PoseStack poseStack, RobotHeavyEntity animatable, GeoBone bone,
			net.minecraft.client.renderer.RenderType renderType, MultiBufferSource bufferSource, VertexConsumer buffer,
			boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green,
			float blue, float alpha) {
		// Layer passes, such as the eyes and muzzle passes, arrive with isReRender true and are
		// passed straight through. In those passes the Eyes bone is drawn and no tint is added.
		if (isReRender) {
			super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, true, partialTick,
					packedLight, packedOverlay, red, green, blue, alpha);
			return;
		}

		// The eyes are only drawn by the emissive layer
		if (isEyesBone(bone)) {
			return;
		}

		// While Uber is active, each colour moves 45% toward the team tint. For example, a white
		// base on BLU becomes red 1·0.55 + 0.25·0.45 ≈ 0.66.
		// Applied at top-level bones only; child bones inherit the tinted colour.
		if (bone.getParent() == null && animatable.isUberActiveClient()) {
			float k = UBER_TINT_ALPHA;
			float tr;
			float tg;
			float tb;
			// BLU and ROBOTS have their own tints; any other result, including no team, uses the
			// red tint.
			switch (Tf2Teams.getTeam(animatable)) {
				case BLU -> {
					tr = 0.25F;
					tg = 0.45F;
					tb = 1.0F;
				}
				case ROBOTS -> {
					tr = 0.70F;
					tg = 0.85F;
					tb = 1.0F;
				}
				default -> {
					tr = 1.0F;
					tg = 0.15F;
					tb = 0.15F;
				}
			}
			red = Mth.m_14036_(red * (1.0F - k) + tr * k, 0.0F, 1.0F);
			green = Mth.m_14036_(green * (1.0F - k) + tg * k, 0.0F, 1.0F);
			blue = Mth.m_14036_(blue * (1.0F - k) + tb * k, 0.0F, 1.0F);
		}

		// Crit tint on the minigun bone
		if (animatable.isCritVisualActiveClient() && isGunBone(bone)) {
			float intensity = 0.6F;
			switch (Tf2Teams.getTeam(animatable)) {
				case BLU -> {
					red = Mth.m_14036_(red * (1.0F - intensity), 0.0F, 1.0F);
					green = Mth.m_14036_(green * (1.0F - intensity), 0.0F, 1.0F);
					blue = Mth.m_14036_(blue, 0.0F, 1.0F);
				}
				case ROBOTS -> {
					red = Mth.m_14036_(red * 0.75F, 0.0F, 1.0F);
					green = Mth.m_14036_(green * 0.90F, 0.0F, 1.0F);
					blue = Mth.m_14036_(blue, 0.0F, 1.0F);
				}
				default -> {
					red = Mth.m_14036_(red, 0.0F, 1.0F);
					green = Mth.m_14036_(green * (1.0F - intensity), 0.0F, 1.0F);
					blue = Mth.m_14036_(blue * (1.0F - intensity), 0.0F, 1.0F);
				}
			}
		}

		// Passes false so this bone, with any tint applied above, is drawn as part of the base
		// pass.
		super.renderRecursively(poseStack, animatable, bone, renderType, bufferSource, buffer, false, partialTick,
				packedLight, packedOverlay, red, green, blue, alpha);
	}

	private static boolean isEyesBone(GeoBone bone) {
		// Matching is by exact, case-sensitive bone name, so renaming the bone in the model stops
		// it being hidden.
		return "Eyes".equals(bone.getName());
	}

	private static boolean isGunBone(GeoBone bone) {
		return "weapon_minigun".equals(bone.getName());
	}

	public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
		return m_5478_((RobotHeavyEntity) animatable);
	}

	/** Renders {@code robot_eyes.png} with full-bright packed light. */
	private static final class RobotHeavyEyesLayer extends GeoRenderLayer<RobotHeavyEntity> {
		public RobotHeavyEyesLayer(GeoRenderer<RobotHeavyEntity> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack poseStack, RobotHeavyEntity animatable, BakedGeoModel bakedModel,
				RenderType baseRenderType, MultiBufferSource bufferSource, VertexConsumer originalBuffer,
				float partialTick, int packedLight, int packedOverlay) {
			// Drawn every frame with no condition, in white, with 15728880 in place of
			// packedLight.
			RenderType eyes = RenderType.m_110488_(ROBOT_EYES_TEX);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, eyes, bufferSource.m_6299_(eyes),
					partialTick, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	/** Only while {@link RobotHeavyEntity#isFiringActiveClient()} is true. */
	private static final class MuzzleFlashLayer extends GeoRenderLayer<RobotHeavyEntity> {
		public MuzzleFlashLayer(GeoRenderer<RobotHeavyEntity> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack poseStack, RobotHeavyEntity animatable, BakedGeoModel bakedModel,
				RenderType baseRenderType, MultiBufferSource bufferSource, VertexConsumer originalBuffer,
				float partialTick, int packedLight, int packedOverlay) {
			// Nothing is drawn unless the entity reports it is firing, so the flash disappears the
			// frame firing stops.
			if (!animatable.isFiringActiveClient()) {
				return;
			}
			RenderType glow = RenderType.m_110488_(MUZZLE_TEX);
			getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, glow, bufferSource.m_6299_(glow),
					partialTick, 15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, 1.0F);
		}
	}

	private static final class RobotHeavyArmorLayer extends ItemArmorGeoLayer<RobotHeavyEntity> {
		public RobotHeavyArmorLayer(GeoRenderer<RobotHeavyEntity> renderer) {
			super(renderer);
		}

		@Override
		protected ItemStack getArmorItemForBone(GeoBone bone, RobotHeavyEntity animatable) {
			String n = bone.getName();
			if ("ArmorHead".equals(n)) {
				ItemStack s = animatable.m_6844_(EquipmentSlot.HEAD);
				return s.m_41619_() ? null : s;
			}
			if ("ArmorUpperTorso".equals(n) || "ArmorRightShoulder".equals(n) || "ArmorLeftShoulder".equals(n)) {
				ItemStack s = animatable.m_6844_(EquipmentSlot.CHEST);
				return s.m_41619_() ? null : s;
			}
			if ("ArmorLowerTorso".equals(n) || "ArmorRightThigh".equals(n) || "ArmorLeftThigh".equals(n)) {
				ItemStack s = animatable.m_6844_(EquipmentSlot.LEGS);
				return s.m_41619_() ? null : s;
			}
			if ("ArmorRightShin".equals(n) || "ArmorLeftShin".equals(n)) {
				ItemStack s = animatable.m_6844_(EquipmentSlot.FEET);
				return s.m_41619_() ? null : s;
			}
			return null;
		}

		@Override
		protected EquipmentSlot getEquipmentSlotForBone(GeoBone bone, ItemStack stack, RobotHeavyEntity animatable) {
			String n = bone.getName();
			if ("ArmorHead".equals(n))
				return EquipmentSlot.HEAD;
			if ("ArmorUpperTorso".equals(n) || "ArmorRightShoulder".equals(n) || "ArmorLeftShoulder".equals(n))
				return EquipmentSlot.CHEST;
			if ("ArmorLowerTorso".equals(n) || "ArmorRightThigh".equals(n) || "ArmorLeftThigh".equals(n))
				return EquipmentSlot.LEGS;
			if ("ArmorRightShin".equals(n) || "ArmorLeftShin".equals(n))
				return EquipmentSlot.FEET;
			// These name lists must match getArmorItemForBone; names that match none fall back to
			// CHEST.
			return EquipmentSlot.CHEST;
		}

		@Override
		protected ModelPart getModelPartForBone(GeoBone bone, EquipmentSlot slot, ItemStack stack,
				RobotHeavyEntity animatable, HumanoidModel<?> baseModel) {
			String n = bone.getName();
			// The lower torso reuses the same part as the upper torso, and each shin reuses its
			// thigh's part. Unmatched names fall back to f_102810_.
			if ("ArmorHead".equals(n))
				return baseModel.f_102808_;
			if ("ArmorUpperTorso".equals(n))
				return baseModel.f_102810_;
			if ("ArmorRightShoulder".equals(n))
				return baseModel.f_102811_;
			if ("ArmorLeftShoulder".equals(n))
				return baseModel.f_102812_;
			if ("ArmorLowerTorso".equals(n))
				return baseModel.f_102810_;
			if ("ArmorRightThigh".equals(n) || "ArmorRightShin".equals(n))
				return baseModel.f_102813_;
			if ("ArmorLeftThigh".equals(n) || "ArmorLeftShin".equals(n))
				return baseModel.f_102814_;
			return baseModel.f_102810_;
		}
	}

	/**
	 * Generic over any LivingEntity that is also a GeoAnimatable, so it is not tied to the Heavy
	 * entity type.
	 */
	public static class BuffBannerPulseGeoLayer<T extends LivingEntity & GeoAnimatable>
			extends GeoRenderLayer<T> {
		public BuffBannerPulseGeoLayer(GeoRenderer<T> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType baseRenderType,
				MultiBufferSource bufferSource, VertexConsumer originalBuffer, float partialTick, int packedLight,
				int packedOverlay) {
			// Ignores the baked model and buffers from GeckoLib and passes the entity, pose stack,
			// buffer source, partial tick, the overlay constant and the fixed arguments 0.04 and
			// 1.0.
			BuffBannerPulseRenderer.render(animatable, poseStack, bufferSource, partialTick, OverlayTexture.f_118083_,
					0.04F, 1.0F);
		}
	}
}
