/*
 * GeckoLib model for dispenser-like merc entities. The build level, clamped to 0–3, picks the
 * geometry: the toolbox at 0 and three dispenser stages above it. The same clamped level together
 * with the team picks the texture, and every level shares one animation file. Each frame, the
 * toolbox bone's visibility follows the level, and the Dispenser bone turns with the look
 * direction.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.DispenserLike;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;

public class DispenserModel<T extends MercEntity & DispenserLike & GeoAnimatable>
        extends GeoModel<T> {

    private static final String MODID = "tf2_mobs";

    // ---------- Models per level ----------
    private static final ResourceLocation MODEL_L0 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/toolbox.geo.json");

    private static final ResourceLocation MODEL_L1 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/dispenser1.geo.json");
    private static final ResourceLocation MODEL_L2 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/dispenser2.geo.json");
    private static final ResourceLocation MODEL_L3 =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/dispenser3.geo.json");

    // ---------- Textures per level (RED / BLU) ----------
    private static final ResourceLocation TEX_L0_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_toolbox.png");
    private static final ResourceLocation TEX_L1_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_dispenser1.png");
    private static final ResourceLocation TEX_L2_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_dispenser2.png");
    private static final ResourceLocation TEX_L3_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_dispenser3.png");

    private static final ResourceLocation TEX_L0_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_toolbox.png");
    private static final ResourceLocation TEX_L1_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_dispenser1.png");
    private static final ResourceLocation TEX_L2_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_dispenser2.png");
    private static final ResourceLocation TEX_L3_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_dispenser3.png");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/dispenser.animation.json");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        // The clamp maps out-of-range levels to the ends, so -2 gives the toolbox and 7 gives
        // level 3. The default branch never runs after the clamp.
        int level = Mth.clamp(animatable.getBuildLevel(), 0, 3);
        return switch (level) {
            case 0 -> MODEL_L0;
            case 1 -> MODEL_L1;
            case 2 -> MODEL_L2;
            case 3 -> MODEL_L3;
            default -> MODEL_L1;
        };
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Any team other than BLU, null included, gets the red textures.
        boolean blu = Tf2Teams.getTeam(animatable) == Tf2Team.BLU;
        int level = Mth.clamp(animatable.getBuildLevel(), 0, 3);

        // For example, a BLU entity at level 2 gets blu_dispenser2 and a RED one gets
        // red_dispenser2.
        return switch (level) {
            case 0 -> (blu ? TEX_L0_BLU : TEX_L0_RED);
            case 1 -> (blu ? TEX_L1_BLU : TEX_L1_RED);
            case 2 -> (blu ? TEX_L2_BLU : TEX_L2_RED);
            case 3 -> (blu ? TEX_L3_BLU : TEX_L3_RED);
            default -> (blu ? TEX_L1_BLU : TEX_L1_RED);
        };
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(animatable, instanceId, state);
        var processor = this.getAnimationProcessor();

        // Show the right "structure piece" depending on level:
        int level = Mth.clamp(animatable.getBuildLevel(), 0, 3);

        // The toolbox bone is only visible at level 0.
        var toolboxBone = processor.getBone("BuildingBox");
        // getBone may return null, so each bone step here is guarded.
        if (toolboxBone != null) toolboxBone.setHidden(level != 0);

        // Rotate the dispenser to follow the entity look direction.
        var dispenserBone = processor.getBone("Dispenser");
        if (dispenserBone != null) {
            var entityData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // Degrees from the entity model data are converted to radians, so 90° of yaw gives
            // about 1.571 rad.
            dispenserBone.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
            dispenserBone.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
        }
    }

}
