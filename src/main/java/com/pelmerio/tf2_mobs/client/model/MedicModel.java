package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractMedicEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

/**
 * Constructs the model for the Medic using Geckolib's animation and model capabilities.
 *
 * <p>This model handles bone visibility based on the active slot and equipped weapon
 * (Medigun, Quick-Fix, Syringe Gun, Crusader's Crossbow or Saw).</p>
 */
public class MedicModel<T extends AbstractMedicEntity> extends GeoModel<T> {

    /** The resource location of the geckolib geometry for this model. */
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/medic.geo.json");

    /** The resource location of the animation file for this model. */
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/medic.animation.json");

    /** Red-team texture */
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_medic.png");

    /** Blu-team texture */
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_medic.png");

    /**
     * Retrieves the resource location of the Geckolib model geometry file (.geo.json).
     *
     * @param object The animatable object (the Medic entity).
     * @return The {@link ResourceLocation} of the model geometry.
     */
    @Override
    public ResourceLocation getModelResource(T object) {
        return MODEL;
    }

    /**
     * Retrieves the resource location of the Geckolib animation file (.animation.json).
     *
     * @param object The animatable object (the Medic entity).
     * @return The {@link ResourceLocation} of the animation file.
     */
    @Override
    public ResourceLocation getAnimationResource(T object) {
        return ANIMS;
    }

    /**
     * @param anim The Medic entity instance.
     * @return The BLU texture for BLU team members, otherwise the RED texture.
     */
    @Override
    public ResourceLocation getTextureResource(T anim) {
        return Tf2Teams.getTeam(anim) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    /**
     * Performs custom animation calculations and manipulations based on entity data.
     *
     * <p>This method is used to show only the bone of the weapon in the active slot,
     * hide all weapons while dancing, and apply head look, armor and arm kick adjustments.</p>
     *
     * @param animatable     The Medic entity instance.
     * @param instanceId     The unique ID of the animation instance.
     * @param animationState The current state of the animation controller.
     */
    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // Run default animations and procedures first
        super.setCustomAnimations(animatable, instanceId, animationState);

        // Bone handles are fetched fresh each frame; a bone missing from the geometry comes back
        // null, so every use below is null-guarded rather than failing the render.
        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // Dancing Flag
        boolean isDancing = animatable.isKazotskyDancing();

        // Get the bones for each weapon
        GeoBone medigunBone = processor.getBone("Default_medigun");
        // Bone names must match the geometry file exactly, including case and the hyphen in
        // "Quick-fix"; a mismatch silently leaves that weapon's visibility untouched.
        GeoBone quickFixBone = processor.getBone("Quick-fix");
        GeoBone medigunSyringeBone = processor.getBone("Default_syringe");
        GeoBone crossbowBone = processor.getBone("Crossbow");
        GeoBone sawBone = processor.getBone("Saw");

        // Determine the active slot and weapon choice clientside
        boolean activePrimary = animatable.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean activeSecondary = animatable.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean activeMelee = animatable.getActiveSlot() == MercEntity.WeaponSlot.MELEE;

        // Weapon flags already include the active-slot check, so a stored primary choice never
        // shows while another slot is active.
        boolean isMedigun = activePrimary && animatable.getPrimaryWeaponClient() == AbstractMedicEntity.MedicPrimaryWeapon.MEDIGUN;
        boolean isQuickFix = activePrimary && animatable.getPrimaryWeaponClient() == AbstractMedicEntity.MedicPrimaryWeapon.QUICK_FIX;

        boolean isSyringeGun = activeSecondary && animatable.getSecondaryWeaponClient() == AbstractMedicEntity.MedicSecondaryWeapon.SYRINGE_GUN;
        boolean isCrossbow = activeSecondary && animatable.getSecondaryWeaponClient() == AbstractMedicEntity.MedicSecondaryWeapon.CRUSADERS_CROSSBOW;

        // Apply visibility state, hiding bones unless the corresponding weapon is active
        if (medigunBone != null) medigunBone.setHidden(isDancing || !isMedigun);
        // Each bone is hidden unless its own flag is set, so at most one primary and one secondary
        // bone can show, and all five hide while dancing.
        if (quickFixBone != null) quickFixBone.setHidden(isDancing || !isQuickFix);
        if (medigunSyringeBone != null) medigunSyringeBone.setHidden(isDancing || !isSyringeGun);
        if (crossbowBone != null) crossbowBone.setHidden(isDancing || !isCrossbow);
        // The saw has no variant check: it shows whenever melee is the active slot and the Medic
        // is not dancing.
        if (sawBone != null) sawBone.setHidden(isDancing || !activeMelee);

        // Look controller: feed the entity's head angles into the head pivot bone
        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            // Head angles arrive in degrees and GeckoLib bone rotations are radians; for example a
            // 45 degree yaw becomes about 0.785 rad.
            EntityModelData modelData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            headPivot.setRotY(modelData.netHeadYaw() * Mth.DEG_TO_RAD);
            headPivot.setRotX(modelData.headPitch() * Mth.DEG_TO_RAD);
        }

        //Hide bottom of coat if leggings are being worn
        boolean hasLeggings = !animatable.getItemBySlot(EquipmentSlot.LEGS).isEmpty();

        // The lower coat is hidden whenever anything occupies the leg slot, regardless of the
        // item.
        GeoBone capeBone = processor.getBone("Cape");
        if (capeBone != null) {capeBone.setHidden(hasLeggings);}

        // Hide/show feet based on boot state
        boolean hasBoots = !animatable.getItemBySlot(EquipmentSlot.FEET).isEmpty();

        GeoBone leftLeg = processor.getBone("Left_foot");
        GeoBone rightLeg = processor.getBone("Right_foot");

        // Both feet follow the boot slot together, so the pair can never be shown half hidden.
        if (leftLeg != null) leftLeg.setHidden(hasBoots);
        if (rightLeg != null) rightLeg.setHidden(hasBoots);

        // Arm kick pose while the kick timer is running
        GeoBone rightArm = processor.getBone("Right_arm");
        GeoBone leftArm = processor.getBone("Left_arm");

        // Neutral state each frame so no leftover arm rotation remains after the kick.
        if (rightArm != null) rightArm.setRotX(0f);
        if (leftArm != null) leftArm.setRotX(0f);

        // Unlike the Pyro, the Medic kicks on any active slot whenever the timer is positive.
        if (animatable.getArmKickTicksClient() > 0) {
            // Fixed kick angle in radians, about 2.3 degrees of forward arm tilt.
            float swingRot = 0.040142573f;
            if (rightArm != null) rightArm.setRotX(swingRot);
            if (leftArm != null) leftArm.setRotX(swingRot);
        }
    }
}
