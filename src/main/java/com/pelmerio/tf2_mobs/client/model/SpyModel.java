/*
 * Supplies the GeckoLib geometry, animation and team-coloured texture for spy entities and adjusts
 * bones after animations are processed. setCustomAnimations maps client-side state to bone
 * visibility, head rotation and a right-arm offset, skipping any named bone the geometry lacks.
 * That state covers boots, dancing, disguise kit use, disguise, the chosen revolver, the active
 * slot and the shot and kick timers.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSpyEntity;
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

public class SpyModel<T extends AbstractSpyEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/spy.geo.json");
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/spy.animation.json");
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_spy.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_spy.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        // Anything other than BLU falls back to the red texture.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public void setCustomAnimations(T spy, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(spy, instanceId, state);
        AnimationProcessor<T> processor = getAnimationProcessor();

        // Boots in the feet slot hide both foot bones; no other armour slot changes this model.
        boolean hasBoots = !spy.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        GeoBone leftFoot = processor.getBone("Left_foot");
        GeoBone rightFoot = processor.getBone("Right_foot");
        if (leftFoot != null) {
            leftFoot.setHidden(hasBoots);
        }
        if (rightFoot != null) {
            rightFoot.setHidden(hasBoots);
        }

        boolean dancing = spy.isKazotskyDancing();
        boolean kitActive = spy.isDisguiseKitActive();
        var primaryWeapon = spy.getPrimaryWeaponClient();
        boolean defaultRevolver = primaryWeapon == AbstractSpyEntity.SpyPrimaryWeapon.REVOLVER;
        boolean ambassador = primaryWeapon == AbstractSpyEntity.SpyPrimaryWeapon.AMBASSADOR;
        boolean primarySlot = spy.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean secondarySlot = spy.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean meleeSlot = spy.getActiveSlot() == MercEntity.WeaponSlot.MELEE;
        GeoBone defaultRevolverBone = processor.getBone("Default_revolver");
        GeoBone ambassadorBone = processor.getBone("Ambassador");
        GeoBone sapperBone = processor.getBone("Sapper");
        GeoBone knifeBone = processor.getBone("Knife");
        GeoBone kitBone = processor.getBone("Disguise_kit");
        GeoBone spyMask = processor.getBone("Spy_mask");

        // The mask is the only bone tied to disguise state and shows only while the spy is
        // disguised.
        if (spyMask != null) {
            spyMask.setHidden(!spy.isDisguised());
        }

        // An active disguise kit or dancing hides every weapon. Otherwise a weapon shows only in
        // its slot, and the revolver bones must also match the chosen primary; for example, the
        // SECONDARY slot shows the Sapper whatever primary is chosen.
        if (defaultRevolverBone != null) {
            defaultRevolverBone.setHidden(kitActive || dancing || !primarySlot || !defaultRevolver);
        }
        if (ambassadorBone != null) {
            ambassadorBone.setHidden(kitActive || dancing || !primarySlot || !ambassador);
        }
        if (sapperBone != null) {
            sapperBone.setHidden(kitActive || dancing || !secondarySlot);
        }
        if (knifeBone != null) {
            knifeBone.setHidden(kitActive || dancing || !meleeSlot);
        }
        // The kit bone ignores dancing and the slot, showing whenever the kit is active.
        if (kitBone != null) {
            kitBone.setHidden(!kitActive);
        }

        // Flashes are also suppressed while the kit is out, matching the hidden weapons; only the
        // two revolver flashes are handled.
        boolean flashOn = spy.getShotFlashTicksClient() > 0 && !dancing && !kitActive;
        GeoBone revolverFlash = processor.getBone("flash_pistol");
        GeoBone ambassadorFlash = processor.getBone("flash_ambassador");

        if (revolverFlash != null) {
            revolverFlash.setHidden(!flashOn || !primarySlot || !defaultRevolver);
        }
        if (ambassadorFlash != null) {
            ambassadorFlash.setHidden(!flashOn || !primarySlot || !ambassador);
        }

        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            // Degrees from the model data are converted to radians for the bone.
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            headPivot.setRotY(modelData.netHeadYaw() * Mth.DEG_TO_RAD);
            headPivot.setRotX(modelData.headPitch() * Mth.DEG_TO_RAD);
        }

        GeoBone rightArm = processor.getBone("Right_arm");
        // Only the right arm is reset and kicked, so the left arm keeps whatever rotation it had.
        // The reset returns the right arm to zero once the kick timer runs out.
        if (rightArm != null) {
            rightArm.setRotX(0.0F);
        }
        if (spy.getArmKickTicksClient() > 0) {
            // 2.3 degrees expressed in radians.
            float kick = 0.040142573F;
            if (rightArm != null) {
                rightArm.setRotX(kick);
            }
        }
    }
}
