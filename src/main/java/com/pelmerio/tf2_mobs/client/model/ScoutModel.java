/*
 * Gives GeckoLib the Scout's fixed geo and animation files and a texture chosen by team, then sets
 * bones each frame in setCustomAnimations from the entity's client-side state. Worn head and feet
 * items hide the cap and feet bones. The active slot and the chosen weapons decide which single
 * weapon bone and flash bone show, and dancing hides all of them. The head pivot follows the head
 * angles, and both arms get a fixed X tilt while arm-kick ticks remain; every bone lookup is
 * null-checked, so a missing bone just skips its step.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractScoutEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class ScoutModel<T extends AbstractScoutEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/scout.geo.json");
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/scout.animation.json");

    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_scout.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_scout.png");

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
        // Only an exact BLU result picks the blue texture; RED and any other value returned by
        // Tf2Teams.getTeam fall back to red.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public void setCustomAnimations(T anim, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(anim, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // Visibility is recomputed on every call from the current slot contents, so taking off the
        // helmet or boots shows the cap and feet again on the next frame.
        boolean hasHelmet = !anim.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        GeoBone cap = processor.getBone("Cap");
        if (cap != null) cap.setHidden(hasHelmet);

        boolean hasBoots = !anim.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        GeoBone leftFoot = processor.getBone("Left_foot");
        GeoBone rightFoot = processor.getBone("Right_foot");
        if (leftFoot != null) leftFoot.setHidden(hasBoots);
        if (rightFoot != null) rightFoot.setHidden(hasBoots);

        boolean dancing = anim.isKazotskyDancing();
        // All three slot flags come from one getActiveSlot value, so at most one is true; each
        // weapon flag likewise compares against a single enum value.
        boolean primarySlot = anim.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean secondarySlot = anim.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean meleeSlot = anim.getActiveSlot() == MercEntity.WeaponSlot.MELEE;
        AbstractScoutEntity.ScoutPrimaryWeapon primaryWeapon = anim.getPrimaryWeaponClient();
        AbstractScoutEntity.ScoutSecondaryWeapon secondaryWeapon = anim.getSecondaryWeaponClient();
        boolean scattergun = primaryWeapon == AbstractScoutEntity.ScoutPrimaryWeapon.SCATTERGUN;
        boolean forceANature = primaryWeapon == AbstractScoutEntity.ScoutPrimaryWeapon.FORCE_A_NATURE;
        boolean shortstop = primaryWeapon == AbstractScoutEntity.ScoutPrimaryWeapon.SHORTSTOP;
        boolean pistol = secondaryWeapon == AbstractScoutEntity.ScoutSecondaryWeapon.PISTOL;
        boolean madMilk = secondaryWeapon == AbstractScoutEntity.ScoutSecondaryWeapon.MAD_MILK;
        // Mad Milk counts as ready only when it is both selected and off cooldown, so the Milk
        // bone disappears during the cooldown even in the secondary slot.
        boolean milkReady = madMilk && !anim.isMadMilkOnCooldown();

        GeoBone defaultScattergunBone = processor.getBone("Default_scattergun");
        GeoBone forceANatureBone = processor.getBone("Force_a_nature");
        GeoBone shortstopBone = processor.getBone("Shortstop");
        GeoBone pistolBone = processor.getBone("Pistol");
        GeoBone milkBone = processor.getBone("Milk");
        GeoBone batBone = processor.getBone("Bat");

        // A bone is visible only when every term is false. Example: primary slot, FORCE_A_NATURE
        // and not dancing leaves Force_a_nature visible and hides the other primary bones, the
        // pistol, the milk and the bat. In the melee slot only Bat shows, whatever weapons are
        // chosen.
        if (defaultScattergunBone != null) defaultScattergunBone.setHidden(dancing || !primarySlot || !scattergun);
        if (forceANatureBone != null) forceANatureBone.setHidden(dancing || !primarySlot || !forceANature);
        if (shortstopBone != null) shortstopBone.setHidden(dancing || !primarySlot || !shortstop);
        if (pistolBone != null) pistolBone.setHidden(dancing || !secondarySlot || !pistol);
        if (milkBone != null) milkBone.setHidden(dancing || !secondarySlot || !milkReady);
        if (batBone != null) batBone.setHidden(dancing || !meleeSlot);

        // Flash bones follow the same slot and weapon rules as the weapons, plus a positive flash
        // tick count; the milk and the bat have no flash bone.
        boolean flashOn = anim.getShotFlashTicksClient() > 0 && !dancing;
        GeoBone scattergunFlash = processor.getBone("flash_sg");
        GeoBone forceANatureFlash = processor.getBone("flash_fan");
        GeoBone shortstopFlash = processor.getBone("flash_ss");
        GeoBone pistolFlash = processor.getBone("flash_pistol");
        if (scattergunFlash != null) scattergunFlash.setHidden(!flashOn || !primarySlot || !scattergun);
        if (forceANatureFlash != null) forceANatureFlash.setHidden(!flashOn || !primarySlot || !forceANature);
        if (shortstopFlash != null) shortstopFlash.setHidden(!flashOn || !primarySlot || !shortstop);
        if (pistolFlash != null) pistolFlash.setHidden(!flashOn || !secondarySlot || !pistol);

        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // Head angles from the model data are in degrees and are multiplied by pi/180 to get
            // the bone's radians, so a yaw of 90 becomes about 1.571.
            headPivot.setRotY(modelData.netHeadYaw() * ((float)Math.PI / 180F));
            headPivot.setRotX(modelData.headPitch() * ((float)Math.PI / 180F));
        }

        GeoBone rightArm = processor.getBone("Right_arm");
        GeoBone leftArm = processor.getBone("Left_arm");
        // Both arms are zeroed first on every call, overwriting whatever X rotation they held, so
        // the kick below lasts only while its ticks stay above zero.
        if (rightArm != null) rightArm.setRotX(0.0F);
        if (leftArm != null) leftArm.setRotX(0.0F);

        if (anim.getArmKickTicksClient() > 0) {
            float kick = 0.040142573F;
            if (rightArm != null) rightArm.setRotX(kick);
            if (leftArm != null) leftArm.setRotX(kick);
        }
    }
}
