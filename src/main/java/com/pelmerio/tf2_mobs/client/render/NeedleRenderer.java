/*
 * Draws the syringe projectile through GeckoLib with NeedleModel, turning the model by the
 * entity's yaw and pitch each frame. For crit projectiles it also draws a second, team-tinted
 * pass. The constructor registers FullbrightCritLayer, which GeckoLib runs after the base model is
 * drawn. That layer re-renders the same baked model with the model's own texture, under a second
 * RenderType and a fixed light value.
 */
package com.pelmerio.tf2_mobs.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.pelmerio.tf2_mobs.client.model.NeedleModel;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SyringeProjectileEntity;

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
public class NeedleRenderer extends GeoEntityRenderer<SyringeProjectileEntity> {

	public NeedleRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new NeedleModel());
		this.f_114477_ = 0.05f;
		addRenderLayer(new FullbrightCritLayer(this));
	}

	@Override
	protected void applyRotations(SyringeProjectileEntity e, PoseStack ps, float a, float yaw, float pt) {
		// Both angles come from the previous-tick fields and the current getters, with pt as the
		// first argument, so the turn follows the partial tick between ticks. The a and yaw
		// parameters are not used.
		float y = Mth.m_14179_(pt, e.f_19859_, e.m_146908_());
		float p = Mth.m_14179_(pt, e.f_19860_, e.m_146909_());
		// Order matters: the yaw turn about f_252436_ goes on first and the negated pitch about
		// f_252529_ second, so the pitch is applied in the already-yawed frame.
		ps.m_252781_(Axis.f_252436_.m_252977_(y));
		ps.m_252781_(Axis.f_252529_.m_252977_(-p));
	}

	@Override
	public ResourceLocation m_5478_(SyringeProjectileEntity animatable) {
		return ((NeedleModel) this.getGeoModel()).getTextureResource(animatable);
	}

	/**
	 * Untyped overload that casts to SyringeProjectileEntity; any other GeoAnimatable passed here
	 * throws ClassCastException.
	 */
	public ResourceLocation getTextureLocation(GeoAnimatable animatable) {
		return m_5478_((SyringeProjectileEntity) animatable);
	}

	private static final class FullbrightCritLayer extends GeoRenderLayer<SyringeProjectileEntity> {
		FullbrightCritLayer(GeoEntityRenderer<SyringeProjectileEntity> renderer) {
			super(renderer);
		}

		@Override
		public void render(PoseStack ps, SyringeProjectileEntity anim, BakedGeoModel baked, RenderType baseType,
				MultiBufferSource src, VertexConsumer buf, float pt, int packedLight, int packedOverlay) {
			// Non-crit projectiles get no extra pass at all.
			if (!anim.isCrit())
				return;
			var tex = ((NeedleModel) this.getRenderer().getGeoModel()).getTextureResource(anim);
			var eyes = RenderType.m_110488_(tex);

			// With k = 0.6 one channel stays at 1 and the other two become 1 × 0.4 = 0.4. BLU
			// gives (0.4, 0.4, 1) and every other team gives (1, 0.4, 0.4).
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

			// Draws over the base pass in the team colour with 15728880 as the light value instead
			// of packedLight. buf and baseType go unused because a fresh buffer is fetched from
			// src for the new RenderType.
			this.getRenderer().reRender(baked, ps, src, anim, eyes, src.m_6299_(eyes), pt, 15728880, packedOverlay, r,
					g, b, a);
		}
	}
}
