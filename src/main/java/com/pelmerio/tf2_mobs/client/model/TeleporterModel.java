/*
 * Supplies GeckoLib resources for teleporter entities: a toolbox model and texture while the build
 * level is 0, and the teleporter model and texture for levels 1 to 3. setCustomAnimations hides
 * the toolbox bone once built and turns the Base bone with the entity's head yaw and pitch. It
 * also drives a glow and a spinning part from the entity's visual state, which counts as 0 during
 * construction.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeleporterEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class TeleporterModel<T extends AbstractTeleporterEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL_L0 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/toolbox.geo.json");
    private static final ResourceLocation MODEL_L1 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/teleporter.geo.json");
    private static final ResourceLocation TEX_L0_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_toolbox.png");
    private static final ResourceLocation TEX_L1_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_teleporter.png");
    private static final ResourceLocation TEX_L0_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_toolbox.png");
    private static final ResourceLocation TEX_L1_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_teleporter.png");
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/teleporter.animation.json");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // The level is clamped to 0..3 first, so -1 counts as construction and 5 as a finished
        // teleporter; levels 1 to 3 share one model.
        return Mth.clamp(animatable.getBuildLevel(), 0, 3) == 0 ? MODEL_L0 : MODEL_L1;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        boolean blu = Tf2Teams.getTeam(animatable) == Tf2Team.BLU;
        boolean construction = Mth.clamp(animatable.getBuildLevel(), 0, 3) == 0;
        if (construction) {
            return blu ? TEX_L0_BLU : TEX_L0_RED;
        }
        return blu ? TEX_L1_BLU : TEX_L1_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        AnimationProcessor<T> processor = getAnimationProcessor();

        // The same clamp as in the resource getters keeps the bone logic in step with the model
        // and texture that were chosen.
        int level = Mth.clamp(animatable.getBuildLevel(), 0, 3);

        GeoBone toolbox = processor.getBone("BuildingBox");
        if (toolbox != null) {
            toolbox.setHidden(level != 0);
        }

        GeoBone base = processor.getBone("Base");
        if (base != null) {
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            base.setRotY(modelData.netHeadYaw() * Mth.DEG_TO_RAD);
            base.setRotX(modelData.headPitch() * Mth.DEG_TO_RAD);
        }

        // Construction forces state 0, so a toolbox never glows or spins whatever the entity
        // reports.
        int visualState = level == 0 ? 0 : animatable.getVisualState();

        GeoBone glow = processor.getBone("Glow");
        if (glow != null) {
            // The glow shows only in visual state 2.
            glow.setHidden(visualState != 2);
        }

        GeoBone spin = processor.getBone("Spinning_Thing");
        if (spin != null) {
            // Speed is in radians per animation tick: state 1 gives 0.4, state 2 gives 0.9, and
            // any other value stops the spin.
            float speed = switch (visualState) {
                case 1 -> 0.4F;
                case 2 -> 0.9F;
                default -> 0.0F;
            };
            // The angle is absolute, tick times speed, so it grows with the animation tick instead
            // of adding up per frame; for example, tick 100 in state 2 gives 90 radians, and
            // stopping snaps the part back to 0.
            spin.setRotY(speed == 0.0F ? 0.0F : (float) state.getAnimationTick() * speed);
        }
    }
}
