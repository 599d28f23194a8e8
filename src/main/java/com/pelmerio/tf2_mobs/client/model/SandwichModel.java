/*
 * Points GeckoLib at the sandwich's geometry, animation file and texture. Each frame it then
 * overrides the sandwich bone's Y rotation with a steady spin computed from f_19797_ plus the
 * partial tick.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * GeckoLib model for {@link SandvichEntity}.
 *
 * <p>Geo: {@code sandwich.geo.json}<br>
 * Animation: {@code sandwich.animation.json}<br>
 * Texture: {@code sandwich.png}
 */
public class SandwichModel extends GeoModel<SandvichEntity> {

    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL   = ResourceLocation.fromNamespaceAndPath(MODID, "geo/sandwich.geo.json");
    private static final ResourceLocation ANIMS   = ResourceLocation.fromNamespaceAndPath(MODID, "animations/sandwich.animation.json");
    private static final ResourceLocation TEX     = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/sandwich.png");

    @Override
    public ResourceLocation getModelResource(SandvichEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(SandvichEntity animatable) { return TEX; }

    @Override
    public ResourceLocation getAnimationResource(SandvichEntity animatable) { return ANIMS; }

    // ── Custom override ───────────────────────────────────────────────────────

    @Override
    public void setCustomAnimations(SandvichEntity animatable, long instanceId,
                                    AnimationState<SandvichEntity> state) {
        // The JSON-driven animation runs first. The setRotY below then replaces whatever Y
        // rotation it gave the sandwich bone, so the spin always wins on that axis.
        super.setCustomAnimations(animatable, instanceId, state);

        AnimationProcessor<SandvichEntity> proc = getAnimationProcessor();
        GeoBone sandwich = proc.getBone("sandwich");
        // Without this bone there is nothing to spin, so the method stops after the normal
        // animations.
        if (sandwich == null) return;

        // Drive the Y-rotation directly from age + partial tick so the spin
        // looks smooth: one full turn every 50 ticks.
        float pt        = state.getPartialTick();
        float age       = animatable.f_19797_ + pt;
        // Worked example: f_19797_ of 25 with a partial tick of 0.5 gives age 25.5, and 25.5 / 50
        // × 2π ≈ 3.20 rad, just past half a turn. The angle keeps growing and is never wrapped
        // back into a single turn.
        float yRotation = (age / 50f) * (float) Math.PI * 2f;
        sandwich.setRotY(yRotation);
    }
}
