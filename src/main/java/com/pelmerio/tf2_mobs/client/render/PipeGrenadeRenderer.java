/*
 * Draws the pipe bomb through GeckoLib with PipeGrenadeModel. It adds a team-coloured trail while
 * the bomb is airborne and a tinted extra pass for crit bombs. m_7392_ hands the entity's trail
 * points to ProjectileTrailRenderer first, then delegates to the GeckoLib render. That render
 * applies the yaw and pitch from applyRotations and runs FullbrightCritLayer after the base model.
 * The layer re-renders the baked model with the model's own texture under a second RenderType and
 * a fixed light value.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.PipeGrenadeModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.PipeBombEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

@OnlyIn(Dist.CLIENT)
public class PipeGrenadeRenderer extends GeoEntityRenderer<PipeBombEntity> {

	public PipeGrenadeRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new PipeGrenadeModel());
		this.f_114477_ = 0.12f;
		addRenderLayer(new FullbrightCritLayer(this));
	}

	@Override
	protected void applyRotations(PipeBombEntity e, PoseStack ps, float age, float rotYaw, float pt) {
		// Angles come from the previous-tick fields and the current getters, with pt as the first
		// argument. Yaw about f_252436_ is applied before the negated pitch about f_252529_, so
		// the pitch turns in the yawed frame; age and rotYaw are ignored.
		float y = Mth.m_14179_(pt, e.f_19859_, e.m_146908_());
		float p = Mth.m_14179_(pt, e.f_19860_, e.m_146909_());
		ps.m_252781_(Axis.f_252436_.m_252977_(y));
		ps.m_252781_(Axis.f_252529_.m_252977_(-p));
	}

	@Override
	public ResourceLocation m_5478_(PipeBombEntity animatable) {
		return ((PipeGrenadeModel) this.getGeoModel()).getTextureResource(animatable);
	}

	@Override
	public void m_7392_(PipeBombEntity entity, float entityYaw, float partialTick, PoseStack poseStack,
			net.minecraft.client.renderer.MultiBufferSource bufferSource, int packedLight) {
		// The trail is drawn only while isInGround() is false, so a bomb stuck in the ground shows
		// none.
		if (!entity.isInGround()) {
			float r, g, b;
			// BLU trails use (0.2, 0.35, 1.0); every other team falls back to (1.0, 0.15, 0.15).
			if (entity.isBluTeam()) {
				r = 0.2f;
				g = 0.35f;
				b = 1.0f;
			} else {
				r = 1.0f;
				g = 0.15f;
				b = 0.15f;
			}

			ProjectileTrailRenderer.render(entity, entity.getTrailPointsNewestFirst(), poseStack, bufferSource,
					partialTick, r, g, b);
		}

		// Runs whether or not a trail was drawn, so the model itself is always rendered after the
		// trail.
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
	}

	/**
	 * Casts to PipeBombEntity; any other GeoAnimatable throws ClassCastException.
	 */
	public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
		return m_5478_((PipeBombEntity) animatable);
	}

	private static final class FullbrightCritLayer extends GeoRenderLayer<PipeBombEntity> {
		FullbrightCritLayer(GeoEntityRenderer<PipeBombEntity> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack ps, PipeBombEntity anim, BakedGeoModel baked, RenderType baseType,
				MultiBufferSource src, VertexConsumer buf, float pt, int packedLight, int packedOverlay) {
			if (!anim.isCrit())
				return;
			var tex = ((PipeGrenadeModel) this.getRenderer().getGeoModel()).getTextureResource(anim);
			var eyes = RenderType.m_110488_(tex);
			// With k = 0.6 the team channel stays at 1 and the others become 0.4. BLU gives (0.4,
			// 0.4, 1) and any other team gives (1, 0.4, 0.4).
			float r = 1f, g = 1f, b = 1f, a = 1f;
			float k = 0.6f;
			if (anim.isBluTeam()) {
				r = Mth.m_14036_(r * (1f - k), 0f, 1f);
				g = Mth.m_14036_(g * (1f - k), 0f, 1f);
				b = Mth.m_14036_(b * 1f, 0f, 1f);
			} else {
				r = Mth.m_14036_(r * 1f, 0f, 1f);
				g = Mth.m_14036_(g * (1f - k), 0f, 1f);
				b = Mth.m_14036_(b * (1f - k), 0f, 1f);
			}
			// Uses the fixed light value 15728880 in place of packedLight, and a buffer fetched
			// for the new RenderType instead of buf.
			this.getRenderer().reRender(baked, ps, src, anim, eyes, src.m_6299_(eyes), pt, 15728880, packedOverlay, r,
					g, b, a);
		}
	}
}
