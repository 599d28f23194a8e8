/*
 * Supplies GeckoLib with one geometry and one texture for every huntsman arrow, plus a separate
 * flame texture. Each frame, setCustomAnimations keeps the Arrow bone shown and shows or hides the
 * flame bone from the entity's flaming flag.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.world.entity.projectile.HuntsmanArrowEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationProcessor;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;

public class HuntsmanArrowModel extends GeoModel<HuntsmanArrowEntity> {

    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL = new ResourceLocation(MODID,
            "geo/huntsman_arrow.geo.json");

    private static final ResourceLocation TEXTURE = new ResourceLocation(MODID,
            "textures/entity/huntsman_arrow.png");

    /**
     * Texture for the flame on a flaming arrow.
     */
    private static final ResourceLocation FLAME_TEXTURE = new ResourceLocation(MODID,
            "textures/entity/flash_medium_small.png");

    @Override
    public ResourceLocation getModelResource(HuntsmanArrowEntity et) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(HuntsmanArrowEntity et) {
        return TEXTURE;
    }

    /**
     * This is not an override, so GeckoLib's own model lookups never call it. It returns the same
     * flame texture whatever state the arrow is in.
     */
    public ResourceLocation getFlameTextureResource(HuntsmanArrowEntity et) {
        return FLAME_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(HuntsmanArrowEntity et) {
        return null;
    }

    @Override
    public void setCustomAnimations(HuntsmanArrowEntity animatable, long instanceId,
                                    AnimationState<HuntsmanArrowEntity> animationState) {
        // Bones are found by their names in the geo file. A missing name gives null, and that step
        // is skipped.
        AnimationProcessor<HuntsmanArrowEntity> proc = getAnimationProcessor();

        // ── Arrow body ────────────────────────────────────────────────────────
        CoreGeoBone arrow = proc.getBone("Arrow");
        if (arrow != null) arrow.setHidden(false);

        // ── Flame bone visibility ─────────────────────────────────────────────
        // Hidden for non-flaming arrows.
        CoreGeoBone flame = proc.getBone("flame");
        if (flame != null) {
            // Visibility is set both ways on every frame, so an arrow that stops flaming hides the
            // flame again on the next frame.
            flame.setHidden(!animatable.isFlamingArrow());
        }
    }
}
