/*
 * Supplies the GeckoLib geometry, animation and team-coloured texture for soldier entities, then
 * adjusts bones every time animations are processed. setCustomAnimations reads the entity's
 * client-side state and turns it into bone visibility, head rotation and a small arm offset. That
 * state covers equipped armour, the dancing flag, the chosen primary and secondary weapons, the
 * active slot, the banner flags and the shot and kick timers. Each bone is looked up by name and
 * skipped when the geometry lacks it.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSoldierEntity;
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
 * Resource paths are fixed constants, so every soldier shares one geometry and one animation file;
 * only the texture varies, by team.
 */
public class SoldierModel<T extends AbstractSoldierEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";
    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/soldier.geo.json");
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/soldier.animation.json");
    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_soldier.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_soldier.png");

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
        // Any team value other than BLU, not only RED, falls back to the red texture.
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public void setCustomAnimations(T soldier, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(soldier, instanceId, state);
        AnimationProcessor<T> processor = getAnimationProcessor();

        // A worn item replaces the built-in piece: a non-empty head slot hides Helmet, legs hide
        // Coat, and feet hide both foot bones. Each bone shows again on the next frame its slot is
        // empty.
        boolean hasHelmet = !soldier.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        GeoBone helmet = processor.getBone("Helmet");
        if (helmet != null) {
            helmet.setHidden(hasHelmet);
        }

        boolean hasLeggings = !soldier.getItemBySlot(EquipmentSlot.LEGS).isEmpty();
        GeoBone coat = processor.getBone("Coat");
        if (coat != null) {
            coat.setHidden(hasLeggings);
        }

        boolean hasBoots = !soldier.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        GeoBone leftFoot = processor.getBone("Left_foot");
        GeoBone rightFoot = processor.getBone("Right_foot");
        if (leftFoot != null) {
            leftFoot.setHidden(hasBoots);
        }
        if (rightFoot != null) {
            rightFoot.setHidden(hasBoots);
        }

        // Weapon/hand pose: only one showing depending on loadout & slot
        boolean dancing = soldier.isKazotskyDancing();
        var primaryWeapon = soldier.getPrimaryWeaponClient();
        var secondaryWeapon = soldier.getSecondaryWeaponClient();
        boolean stockPrimary = primaryWeapon == AbstractSoldierEntity.SoldierPrimaryWeapon.ROCKET_LAUNCHER;
        boolean blackBoxPrimary = primaryWeapon == AbstractSoldierEntity.SoldierPrimaryWeapon.BLACK_BOX;
        boolean directHitPrimary = primaryWeapon == AbstractSoldierEntity.SoldierPrimaryWeapon.DIRECT_HIT;
        boolean shotgunSecondary = secondaryWeapon == AbstractSoldierEntity.SoldierSecondaryWeapon.SHOTGUN;
        boolean panicAttackSecondary = secondaryWeapon == AbstractSoldierEntity.SoldierSecondaryWeapon.PANIC_ATTACK;
        boolean buffBannerSecondary = secondaryWeapon == AbstractSoldierEntity.SoldierSecondaryWeapon.BUFF_BANNER;
        boolean bannerActive = soldier.isBuffBannerActiveClient();
        boolean bannerActivating = soldier.isBuffBannerActivatingClient();
        // At most one of these three can be true; if the active slot is none of them, every
        // held-weapon bone below ends up hidden.
        boolean primarySlot = soldier.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean secondarySlot = soldier.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean meleeSlot = soldier.getActiveSlot() == MercEntity.WeaponSlot.MELEE;
        GeoBone defaultLauncherBone = processor.getBone("Default_launcher");
        GeoBone blackBoxBone = processor.getBone("Black_box");
        GeoBone directHitBone = processor.getBone("Direct_hit");
        GeoBone defaultShotgunBone = processor.getBone("Default_shotgun");
        GeoBone panicAttackBone = processor.getBone("Panic_attack");
        GeoBone shovelBone = processor.getBone("Shovel");
        GeoBone backpackBone = processor.getBone("Backpack");
        GeoBone bannerBone = processor.getBone("Banner");
        GeoBone bugleBone = processor.getBone("Bugle");

        // Each held weapon shows only when not dancing, its slot is active and its variant is
        // equipped. For example, the PRIMARY slot with BLACK_BOX shows Black_box and hides
        // Default_launcher and Direct_hit.
        if (defaultLauncherBone != null) {
            defaultLauncherBone.setHidden(dancing || !primarySlot || !stockPrimary);
        }
        if (blackBoxBone != null) {
            blackBoxBone.setHidden(dancing || !primarySlot || !blackBoxPrimary);
        }
        if (directHitBone != null) {
            directHitBone.setHidden(dancing || !primarySlot || !directHitPrimary);
        }
        if (defaultShotgunBone != null) {
            defaultShotgunBone.setHidden(dancing || !secondarySlot || !shotgunSecondary);
        }
        if (panicAttackBone != null) {
            panicAttackBone.setHidden(dancing || !secondarySlot || !panicAttackSecondary);
        }
        if (shovelBone != null) {
            shovelBone.setHidden(dancing || !meleeSlot);
        }
        // The backpack ignores dancing and the active slot; it follows only whether the Buff
        // Banner is the chosen secondary.
        if (backpackBone != null) {
            backpackBone.setHidden(!buffBannerSecondary);
        }
        // The banner also ignores the active slot, so it stays up after switching weapons; besides
        // not dancing, it needs only the Buff Banner equipped and active.
        if (bannerBone != null) {
            bannerBone.setHidden(dancing || !buffBannerSecondary || !bannerActive);
        }
        // The bugle is held like a secondary weapon, so it follows the same dancing, slot and
        // variant rule as the shotgun.
        if (bugleBone != null) {
            bugleBone.setHidden(dancing || !secondarySlot || !buffBannerSecondary);
        }

        // Muzzle flash bones: trigger on shoot, hide the moment reset timer expires.
        boolean flashOn = soldier.getShotFlashTicksClient() > 0 && !dancing;
        GeoBone launcherFlash = processor.getBone("flash_sg2");
        GeoBone blackBoxFlash = processor.getBone("flash_bb");
        GeoBone directHitFlash = processor.getBone("flash_dh");
        GeoBone shotgunFlash = processor.getBone("flash_sg");
        GeoBone panicAttackFlash = processor.getBone("flash_pa");

        // A flash shows only on the weapon currently visible, so each flash uses its weapon's slot
        // and variant checks plus the shot timer; the shovel and bugle get no flash bone here.
        if (launcherFlash != null) {
            launcherFlash.setHidden(!flashOn || !primarySlot || !stockPrimary);
        }
        if (blackBoxFlash != null) {
            blackBoxFlash.setHidden(!flashOn || !primarySlot || !blackBoxPrimary);
        }
        if (directHitFlash != null) {
            directHitFlash.setHidden(!flashOn || !primarySlot || !directHitPrimary);
        }
        if (shotgunFlash != null) {
            shotgunFlash.setHidden(!flashOn || !secondarySlot || !shotgunSecondary);
        }
        if (panicAttackFlash != null) {
            panicAttackFlash.setHidden(!flashOn || !secondarySlot || !panicAttackSecondary);
        }

        // Head tracks look direction.
        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            // Yaw and pitch arrive in degrees and bone rotations take radians; for example, a 90
            // degree yaw becomes about 1.571 radians.
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            headPivot.setRotY(modelData.netHeadYaw() * Mth.DEG_TO_RAD);
            headPivot.setRotX(modelData.headPitch() * Mth.DEG_TO_RAD);
        }

        // Lightweight procedural arm kick while firing.
        GeoBone rightArm = processor.getBone("Right_arm");
        GeoBone leftArm = processor.getBone("Left_arm");
        // Resetting first makes the arms return to zero X rotation on the first frame the kick
        // timer is no longer positive; this overwrites any X rotation these bones held at this
        // point.
        if (rightArm != null) {
            rightArm.setRotX(0.0F);
        }
        if (leftArm != null) {
            leftArm.setRotX(0.0F);
        }
        // The kick is skipped while the banner is being activated, so during that pose the arms
        // stay at zero.
        if (soldier.getArmKickTicksClient() > 0 && !bannerActivating) {
            // 0.040142573 radians is 2.3 degrees, applied equally to both arms.
            float kick = 0.040142573F;
            if (rightArm != null) {
                rightArm.setRotX(kick);
            }
            if (leftArm != null) {
                leftArm.setRotX(kick);
            }
        }
    }
}
