package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.SentryRocketEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

/**
 * Model for {@link SentryRocketEntity} — team-neutral: the sentry rocket
 * has no red/blu variant.
 *
 * <h3>Two-layer rendering</h3>
 * <ul>
 *   <li><b>Primary texture</b> — {@code sentry_rocket.png}.</li>
 *   <li><b>Glow overlay</b> — {@code sentry_rocket_glow.png}, exposed through
 *       {@link #getGlowTexture}.</li>
 * </ul>
 *
 * <p>The "Rockets" bone is rolled around Z over time.</p>
 */
public class SentryRocketModel extends GeoModel<SentryRocketEntity> {

    /**
     * Every resource path below is resolved under this namespace.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL   = ResourceLocation.fromNamespaceAndPath(MODID, "geo/sentry_rocket.geo.json");

    /** Primary skin. */
    private static final ResourceLocation TEX     = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/sentry_rocket.png");

    /**
     * Glow overlay texture, returned by {@link #getGlowTexture}.
     */
    private static final ResourceLocation GLOW    = ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/sentry_rocket_glow.png");

    // ── Standard resource overrides ───────────────────────────────────────────

    @Override
    public ResourceLocation getModelResource(SentryRocketEntity animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(SentryRocketEntity animatable) { return TEX; }

    /**
     * Returns the glow texture so the renderer can layer it on top.
     */
    public ResourceLocation getGlowTexture(SentryRocketEntity animatable) { return GLOW; }

    /**
     * No animation file is used; the roll in setCustomAnimations is the only motion.
     */
    @Override
    public ResourceLocation getAnimationResource(SentryRocketEntity animatable) { return null; }

    // ── Custom per-frame animation ────────────────────────────────────────────

    @Override
    public void setCustomAnimations(SentryRocketEntity animatable, long instanceId,
                                    AnimationState<SentryRocketEntity> state) {
        super.setCustomAnimations(animatable, instanceId, state);

        AnimationProcessor<SentryRocketEntity> proc = getAnimationProcessor();
        // A missing "Rockets" bone leaves the model unrotated instead of failing.
        GeoBone root = proc.getBone("Rockets");
        if (root != null) {
            // The angle is f_19797_ * 0.2 * pi, so one full turn takes 10 ticks. For example, age
            // 5 gives pi.
            float t   = (animatable.f_19797_ + state.getPartialTick()) * 0.2f;
            float rad = (float) (t * Math.PI);
            root.setRotZ(rad);
        }
    }
}
