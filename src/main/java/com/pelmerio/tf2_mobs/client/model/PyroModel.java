package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractPyroEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * GeckoLib model definition for the TF2 Pyro mercenary.
 *
 * Handles geometry, texture selection, animation wiring, and dynamic bone
 * visibility for active weapon states.
 */
public class PyroModel<T extends AbstractPyroEntity & GeoAnimatable> extends GeoModel<T> {
    /**
     * Namespace shared by every resource location in this model.
     */
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/pyro.geo.json");

    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/pyro.animation.json");

    /** Per-team texture pair. */
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_pyro.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_pyro.png");

    /**
     * @param animatable The entity instance being rendered.
     * @return The Resource Location of the model for the entity.
     */
    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    /**
     * @param animatable The entity instance being rendered.
     * @return The Resource Location of the animations for the entity.
     */
    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    /**
     * @param entity The entity instance being rendered.
     * @return Texture Resource location of blu/red variant
     */
    @Override
    public ResourceLocation getTextureResource(T entity) {
        return Tf2Teams.getTeam(entity) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    /**
     * Sets per-frame bone visibility for boots, weapons, muzzle flashes and the lighter, then
     * applies head look and the secondary-weapon arm kick.
     */
    @Override
    public void setCustomAnimations(T anim, long instanceId, AnimationState<T> state) {
        // The default animation pass runs first so the overrides below are applied on top of it
        // for this frame.
        super.setCustomAnimations(anim, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        //Hide feet based on boot state
        boolean hasBoots = !anim.getItemBySlot(EquipmentSlot.FEET).isEmpty();

        GeoBone leftFoot = processor.getBone("Left_foot");
        GeoBone rightFoot = processor.getBone("Right_foot");

        if (leftFoot != null) leftFoot.setHidden(hasBoots);
        if (rightFoot != null) rightFoot.setHidden(hasBoots);

        boolean kazotsky = anim.isKazotskyDancing();

        boolean activePrimary = anim.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean activeSecondary = anim.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean activeMelee = anim.getActiveSlot() == MercEntity.WeaponSlot.MELEE;

        AbstractPyroEntity.PyroPrimaryWeapon primary = anim.getPrimaryWeaponClient();
        AbstractPyroEntity.PyroSecondaryWeapon secondary = anim.getSecondaryWeaponClient();

        // Variant flags ignore the active slot; each visibility check below combines them with the
        // slot flag itself.
        boolean stock = primary == AbstractPyroEntity.PyroPrimaryWeapon.STOCK;
        boolean phlog  = primary == AbstractPyroEntity.PyroPrimaryWeapon.PHLOGISTINATOR;

        boolean shotgun = secondary == AbstractPyroEntity.PyroSecondaryWeapon.SHOTGUN;
        boolean panic = secondary == AbstractPyroEntity.PyroSecondaryWeapon.PANIC_ATTACK;
        boolean flare = secondary == AbstractPyroEntity.PyroSecondaryWeapon.FLARE_GUN;

        //Change which weapons show based on Active Slot & set Active Weapon
        GeoBone bStock = processor.getBone("Flamethrower");
        GeoBone bPhlog = processor.getBone("Phlogistinator");
        GeoBone bShotgun = processor.getBone("Default_shotgun");
        GeoBone bPanic = processor.getBone("Panic_attack");
        GeoBone bFlare = processor.getBone("flare_gun");
        GeoBone bAxe = processor.getBone("Fire_Axe");

        // Hide all weapons when Kazotsky dancing
        if (bStock != null) bStock.setHidden(kazotsky || !activePrimary || !stock);
        if (bPhlog != null) bPhlog.setHidden(kazotsky || !activePrimary || !phlog);

        if (bShotgun  != null) bShotgun.setHidden(kazotsky || !activeSecondary || !shotgun);
        if (bPanic != null) bPanic.setHidden(kazotsky || !activeSecondary || !panic);
        if (bFlare != null) bFlare.setHidden(kazotsky || !activeSecondary || !flare);

        // The axe has no variant check and shows whenever melee is active.
        if (bAxe  != null) bAxe.setHidden(kazotsky || !activeMelee);

        //Flash Bones
        //Shotgun, Panic Attack, Flare Gun
        boolean flash = anim.getShotFlashTicksClient() > 0 && !kazotsky;

        GeoBone fSg = processor.getBone("flash_sg");
        GeoBone fPa = processor.getBone("flash_pa");
        GeoBone fFg  = processor.getBone("flash_fg");

        if (fSg != null) fSg.setHidden(!(flash && activeSecondary && shotgun));
        if (fPa  != null) fPa.setHidden(!(flash && activeSecondary && panic));
        if (fFg  != null) fFg.setHidden(!(flash && activeSecondary && flare));

        //Lighter
        GeoBone lighter = processor.getBone("Lighter");
        if (lighter != null) {
            // The lighter shows only on the stock flamethrower while idle: firing, warming up or
            // dancing all hide it, and the Phlogistinator never shows it.
            boolean show = activePrimary && stock && !kazotsky
                    && !anim.isFiringActiveClient()
                    && !anim.isWarmingUpClient();
            lighter.setHidden(!show);
        }

        // Look controller (GeckoLib style)
        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            // Degrees from the entity model data are converted to radians for the bone.
            EntityModelData data = state.getData(DataTickets.ENTITY_MODEL_DATA);

            headPivot.setRotY(data.netHeadYaw() * Mth.DEG_TO_RAD);
            headPivot.setRotX(data.headPitch() * Mth.DEG_TO_RAD);
        }

        // Arm kick pose for secondary weapons while the kick timer is running
        GeoBone rightArm = processor.getBone("Right_arm");
        GeoBone leftArm = processor.getBone("Left_arm");

        // Neutral state each frame so no leftover arm rotation remains after firing.
        if (rightArm != null) rightArm.setRotX(0f);
        if (leftArm != null) leftArm.setRotX(0f);

        // Only the three secondary weapons produce an arm kick; primary and melee never do, even
        // with the timer running.
        boolean appliesToShotgunOverhand = activeSecondary && (shotgun || panic || flare);
        if (anim.getArmKickTicksClient() > 0 && appliesToShotgunOverhand) {
            // Fixed kick angle in radians, about 2.3 degrees.
            float swingRot = 0.040142573f;
            if (rightArm != null) rightArm.setRotX(swingRot);
            if (leftArm != null) leftArm.setRotX(swingRot);
        }

    }
}
