/*
 * Picks the Sentry's geo and texture from its build level and team, uses one animation file for
 * every level, and in setCustomAnimations shows or rotates bones from the current level, barrel
 * spin angle and head angles. The geo and texture switches cover the same level cases, so the two
 * stay paired. Each bone lookup is null-checked, so a geo without one of the named bones just
 * skips that step.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.SentryLike;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model for the Sentry Gun.
 *
 * The geo and texture are picked by build level:
 *   Level 0 → toolbox
 *   Level 1 → sentry1
 *   Level 2 → sentry2
 *   Level 3 → sentry3
 * Any other level falls back to sentry1. Textures also follow the team.
 */
public class SentryModel<T extends MercEntity & GeoAnimatable & SentryLike> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL_L0 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/toolbox.geo.json");
    private static final ResourceLocation MODEL_L1 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/sentry1.geo.json");
    private static final ResourceLocation MODEL_L2 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/sentry2.geo.json");
    private static final ResourceLocation MODEL_L3 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/sentry3.geo.json");

    private static final ResourceLocation TEX_L0_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_toolbox.png");
    private static final ResourceLocation TEX_L1_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_sentry1.png");
    private static final ResourceLocation TEX_L2_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_sentry2.png");
    private static final ResourceLocation TEX_L3_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_sentry3.png");

    private static final ResourceLocation TEX_L0_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_toolbox.png");
    private static final ResourceLocation TEX_L1_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_sentry1.png");
    private static final ResourceLocation TEX_L2_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_sentry2.png");
    private static final ResourceLocation TEX_L3_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_sentry3.png");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/sentry.animation.json");

    @Override
    public ResourceLocation getModelResource(T sentry) {
        // The level is read on every call and nothing is cached here, so a level change switches
        // the geo the next time GeckoLib asks for it.
        return switch (sentry.getBuildLevel()) {
            case 0 -> MODEL_L0;
            case 1 -> MODEL_L1;
            case 2 -> MODEL_L2;
            case 3 -> MODEL_L3;
            default -> MODEL_L1;
        };
    }

    @Override
    public ResourceLocation getTextureResource(T sentry) {
        boolean blu = Tf2Teams.getTeam(sentry) == Tf2Team.BLU;
        // This switch uses the same cases as getModelResource. Example: level 2 on BLU gives
        // blu_sentry2.png and level 7 on RED gives red_sentry1.png; any team other than BLU takes
        // the red set.
        return switch (sentry.getBuildLevel()) {
            case 0 -> blu ? TEX_L0_BLU : TEX_L0_RED;
            case 1 -> blu ? TEX_L1_BLU : TEX_L1_RED;
            case 2 -> blu ? TEX_L2_BLU : TEX_L2_RED;
            case 3 -> blu ? TEX_L3_BLU : TEX_L3_RED;
            default -> blu ? TEX_L1_BLU : TEX_L1_RED;
        };
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        // Only the geo and the texture vary with level; the animation file is the same for all of
        // them.
        return ANIMS;
    }

    @Override
    public void setCustomAnimations(T sentry, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(sentry, instanceId, state);
        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // The level is read once, so every bone decision in this frame uses the same value.
        int level = sentry.getBuildLevel();

        // The "BuildingBox" bone only shows at the building stage (level 0).
        GeoBone toolbox = processor.getBone("BuildingBox");
        // Negative levels and levels above 3 also hide the box, because the test is an exact
        // comparison with 0.
        if (toolbox != null) toolbox.setHidden(level != 0);

        // Barrels spin from level 2 upward, counter-rotating; lower levels reset them.
        GeoBone barrel1 = processor.getBone("Barrel_1");
        GeoBone barrel2 = processor.getBone("Barrel_2");
        // Example: at level 3 with a spin angle of 0.5, Barrel_1 gets 0.5 and Barrel_2 gets -0.5
        // radians. At level 1 both are written as 0, so no angle from an earlier frame stays on
        // them.
        if (level >= 2) {
            float barrelAngle = sentry.getBarrelSpinAngleRad();
            if (barrel1 != null) barrel1.setRotZ(barrelAngle);
            if (barrel2 != null) barrel2.setRotZ(-barrelAngle);
        } else {
            if (barrel1 != null) barrel1.setRotZ(0f);
            if (barrel2 != null) barrel2.setRotZ(0f);
        }

        // Head follows the entity's head yaw and pitch.
        GeoBone head = processor.getBone("Head");
        if (head != null) {
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // Degrees from the model data are multiplied by pi/180 to get radians, so a pitch of
            // 45 becomes about 0.785.
            head.setRotY(modelData.netHeadYaw() * ((float) Math.PI / 180F));
            head.setRotX(modelData.headPitch() * ((float) Math.PI / 180F));
        }
    }
}
