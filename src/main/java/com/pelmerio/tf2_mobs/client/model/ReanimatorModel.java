/*
 * Picks the Reanimator entity's GeckoLib geometry, animation and team texture, and on each frame
 * shows or hides bones from client-side state. A BLU team gets the blu texture and any other
 * result the red one. While the entity reports active, the glow and hologram bones show along with
 * only the one class bone matching its merc class. While inactive, all of those bones are hidden.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.item.ReanimatorMercClass;
import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.ReanimatorEntity;

import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.model.GeoModel;

public class ReanimatorModel extends GeoModel<ReanimatorEntity> {
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/reanimator.geo.json");
    private static final ResourceLocation ANIMATION =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/reanimator.animation.json");
    private static final ResourceLocation RED_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_reanimator.png");
    private static final ResourceLocation BLU_TEXTURE =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_reanimator.png");

    @Override
    public ResourceLocation getModelResource(ReanimatorEntity animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getTextureResource(ReanimatorEntity animatable) {
        // Any team result other than BLU falls back to the red texture.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? BLU_TEXTURE : RED_TEXTURE;
    }

    @Override
    public ResourceLocation getAnimationResource(ReanimatorEntity animatable) {
        return ANIMATION;
    }

    //bone visibility depending on mercClass
    @Override
    public void setCustomAnimations(ReanimatorEntity animatable, long instanceId, AnimationState<ReanimatorEntity> state) {
        // The base GeckoLib pass runs first, so the visibility changes below come after it in the
        // frame.
        super.setCustomAnimations(animatable, instanceId, state);

        AnimationProcessor<ReanimatorEntity> processor = this.getAnimationProcessor();

        // Read once and reused below; when false, every bone toggled in this method is hidden
        // whatever the merc class is.
        boolean active = animatable.isActiveClient();

        setHidden(processor.getBone("Glow"), !active);
        setHidden(processor.getBone("Hologram"), !active);

        // Each class bone is visible only when active and this value equals its constant, so at
        // most one shows. A value matching none of the nine hides them all.
        ReanimatorMercClass mercClass = animatable.getMercClassClient();

        setHidden(processor.getBone("Scout"), !active || mercClass != ReanimatorMercClass.SCOUT);
        setHidden(processor.getBone("Soldier"), !active || mercClass != ReanimatorMercClass.SOLDIER);
        setHidden(processor.getBone("Pyro"), !active || mercClass != ReanimatorMercClass.PYRO);
        setHidden(processor.getBone("Demoman"), !active || mercClass != ReanimatorMercClass.DEMOMAN);
        setHidden(processor.getBone("Heavy"), !active || mercClass != ReanimatorMercClass.HEAVY);
        setHidden(processor.getBone("Engineer"), !active || mercClass != ReanimatorMercClass.ENGINEER);
        setHidden(processor.getBone("Medic"), !active || mercClass != ReanimatorMercClass.MEDIC);
        setHidden(processor.getBone("Sniper"), !active || mercClass != ReanimatorMercClass.SNIPER);
        setHidden(processor.getBone("Spy"), !active || mercClass != ReanimatorMercClass.SPY);
    }

    /**
     * The null check is needed because getBone returns null for a bone name absent from the loaded
     * geometry; such names are skipped silently.
     */
    private static void setHidden(GeoBone bone, boolean hidden) {
        if(bone != null) {
            bone.setHidden(hidden);
        }
    }
}
