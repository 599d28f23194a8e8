/*
 * Supplies the GeckoLib geometry, animation and team-coloured texture for Engineer-type mercs,
 * then adjusts bone visibility and rotation on every frame on top of the keyframed animation.
 * setCustomAnimations reads client-side entity state (equipment, chosen weapons, active slot,
 * dance and PDA flags, flash and kick counters) and writes it to named bones fetched from the
 * animation processor. Visibility follows a priority order: dancing hides every held item, an
 * active PDA hides the weapons but keeps the PDA, and otherwise only the chosen weapon of the
 * active slot shows. Muzzle flashes, head look angles and a short arm recoil are applied after
 * that.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractEngineerEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;
import com.pelmerio.tf2_mobs.common.world.entity.api.EngineerLike;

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
 * Engineer geo model.
 */
public class EngineerModel<T extends MercEntity & GeoAnimatable & EngineerLike> extends GeoModel<T> {

    /**
     * Geometry and animation are shared by every instance; only the texture varies, and only by
     * team.
     */
    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/engineer.geo.json");
    private static final ResourceLocation ANIMATIONS = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/engineer.animation.json");
    private static final ResourceLocation TEXTURE_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_engineer.png");
    private static final ResourceLocation TEXTURE_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_engineer.png");

    @Override
    public ResourceLocation getModelResource(T _animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T _animatable) {
        return ANIMATIONS;
    }

    @Override
    public ResourceLocation getTextureResource(T _animatable) {
        // Any team result other than BLU, whatever it is, falls back to the RED texture.
        return Tf2Teams.getTeam(_animatable) == Tf2Team.BLU ? TEXTURE_BLU : TEXTURE_RED;
    }

    /**
     * Updates bone visibility and rotations every frame from equipment, weapon and pose state.
     */
    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // The parent call runs first, and the bone writes below come after it.
        super.setCustomAnimations(animatable, instanceId, animationState);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // A non-empty head slot hides the Helmet bone and an empty one shows it again, so the bone
        // tracks the slot on every frame.
        boolean helmetEquipped = !animatable.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        // A bone lookup can return null when the geometry has no bone of that name, so every write
        // in this method is guarded by a null check.
        GeoBone helmetBone = processor.getBone("Helmet");
        if (helmetBone != null) helmetBone.setHidden(helmetEquipped);

        // Same rule for the feet: anything in the feet slot hides both foot bones.
        boolean bootsEquipped = !animatable.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        GeoBone leftFootBone = processor.getBone("Left_foot");
        GeoBone rightFootBone = processor.getBone("Right_foot");
        if (leftFootBone != null) leftFootBone.setHidden(bootsEquipped);
        if (rightFootBone != null) rightFootBone.setHidden(bootsEquipped);

        boolean kazotskyDancing = animatable.isKazotskyDancing();
        // forcePda comes only from isPdaActive; it also suppresses the muzzle flashes and the arm
        // kick further down.
        boolean forcePda = animatable instanceof EngineerLike engineerLike && engineerLike.isPdaActive();

        // These defaults apply when the entity is not an AbstractEngineerEntity: shotgun and
        // pistol count as chosen, so their bones still show when the matching slot is active.
        boolean primaryDefaultShotgun = true;
        boolean primaryPanicAttack = false;
        boolean primaryWidowmaker = false;
        boolean secondaryPistol = true;
        boolean secondaryShortCircuit = false;
        if (animatable instanceof AbstractEngineerEntity<?, ?> engineerEntity) {
            AbstractEngineerEntity.EngineerPrimaryWeapon primaryWeapon = engineerEntity.getPrimaryWeaponClient();
            AbstractEngineerEntity.EngineerSecondaryWeapon secondaryWeapon = engineerEntity.getSecondaryWeaponClient();
            // Each flag is compared against one enum constant, so at most one primary flag and one
            // secondary flag can be true; a weapon matching none of them leaves that slot's flags
            // false, and no bone of that slot shows.
            primaryDefaultShotgun = primaryWeapon == AbstractEngineerEntity.EngineerPrimaryWeapon.SHOTGUN;
            primaryPanicAttack = primaryWeapon == AbstractEngineerEntity.EngineerPrimaryWeapon.PANIC_ATTACK;
            primaryWidowmaker = primaryWeapon == AbstractEngineerEntity.EngineerPrimaryWeapon.WIDOWMAKER;
            secondaryPistol = secondaryWeapon == AbstractEngineerEntity.EngineerSecondaryWeapon.PISTOL;
            secondaryShortCircuit = secondaryWeapon == AbstractEngineerEntity.EngineerSecondaryWeapon.SHORT_CIRCUIT;
        }

        MercEntity.WeaponSlot activeSlot = animatable.getActiveSlot();
        boolean isPrimaryActive = activeSlot == MercEntity.WeaponSlot.PRIMARY;
        boolean isSecondaryActive = activeSlot == MercEntity.WeaponSlot.SECONDARY;
        boolean isMeleeActive = activeSlot == MercEntity.WeaponSlot.MELEE;
        boolean secondaryIsShortCircuitActive = isSecondaryActive && secondaryShortCircuit;

        GeoBone primaryDefaultShotgunBone = processor.getBone("Default_shotgun");
        GeoBone primaryPanicAttackBone = processor.getBone("Panic_attack");
        GeoBone primaryWidowmakerBone = processor.getBone("Widowmaker");
        GeoBone secondaryPistolBone = processor.getBone("Pistol");
        GeoBone secondaryShortCircuitBone = processor.getBone("Short_circuit");
        GeoBone meleeWrenchBone = processor.getBone("Wrench");
        GeoBone pdaBone = processor.getBone("PDA");
        GeoBone rightHandBone = processor.getBone("Right_hand");

        // PDA: hidden by default; show when explicitly forced active.
        if (pdaBone != null) pdaBone.setHidden(!forcePda);

        // Dancing outranks everything, even an active PDA: all held items, the PDA included, are
        // hidden, and the right hand is forced visible whatever an earlier frame set.
        if (kazotskyDancing) {
            if (primaryDefaultShotgunBone != null) primaryDefaultShotgunBone.setHidden(true);
            if (primaryPanicAttackBone != null) primaryPanicAttackBone.setHidden(true);
            if (primaryWidowmakerBone != null) primaryWidowmakerBone.setHidden(true);
            if (secondaryPistolBone != null) secondaryPistolBone.setHidden(true);
            if (secondaryShortCircuitBone != null) secondaryShortCircuitBone.setHidden(true);
            if (meleeWrenchBone != null) meleeWrenchBone.setHidden(true);
            if (pdaBone != null) pdaBone.setHidden(true);
            if (rightHandBone != null) rightHandBone.setHidden(false);
        } else if (forcePda) {
            // With the PDA out, every weapon is hidden, the PDA bone keeps the visibility set
            // above, and the right hand is shown.
            if (primaryDefaultShotgunBone != null) primaryDefaultShotgunBone.setHidden(true);
            if (primaryPanicAttackBone != null) primaryPanicAttackBone.setHidden(true);
            if (primaryWidowmakerBone != null) primaryWidowmakerBone.setHidden(true);
            if (secondaryPistolBone != null) secondaryPistolBone.setHidden(true);
            if (secondaryShortCircuitBone != null) secondaryShortCircuitBone.setHidden(true);
            if (meleeWrenchBone != null) meleeWrenchBone.setHidden(true);
            if (rightHandBone != null) rightHandBone.setHidden(false);
        } else {
            // In the normal case a weapon bone shows only when its slot is active and it is the
            // chosen weapon; for example, slot SECONDARY with PISTOL shows Pistol and hides the
            // three primary bones, Short_circuit and Wrench.
            if (primaryDefaultShotgunBone != null) {
                primaryDefaultShotgunBone.setHidden(!(isPrimaryActive && primaryDefaultShotgun));
            }
            if (primaryPanicAttackBone != null) {
                primaryPanicAttackBone.setHidden(!(isPrimaryActive && primaryPanicAttack));
            }
            if (primaryWidowmakerBone != null) {
                primaryWidowmakerBone.setHidden(!(isPrimaryActive && primaryWidowmaker));
            }
            if (secondaryPistolBone != null) {
                secondaryPistolBone.setHidden(!(isSecondaryActive && secondaryPistol));
            }
            if (secondaryShortCircuitBone != null) {
                secondaryShortCircuitBone.setHidden(!(isSecondaryActive && secondaryShortCircuit));
            }
            if (meleeWrenchBone != null) {
                // The wrench depends only on the melee slot, with no weapon choice involved.
                meleeWrenchBone.setHidden(!isMeleeActive);
            }
            if (rightHandBone != null) {
                // Hide the right hand while the Short Circuit is out.
                rightHandBone.setHidden(secondaryIsShortCircuitActive);
            }
        }

        
            // A flash shows while the shot flash counter is positive and neither dancing nor the
            // PDA is active, and then only on the bone of the chosen weapon in the active slot;
            // Short Circuit has no flash bone here.
            boolean showMuzzleFlash = animatable.getShotFlashTicksClient() > 0 && !kazotskyDancing && !forcePda;

            GeoBone flashSgBone = processor.getBone("flash_sg");
            GeoBone flashPaBone = processor.getBone("flash_pa");
            GeoBone flashWmBone = processor.getBone("flash_wm");
            GeoBone flashPistolBone = processor.getBone("flash_pistol");

            if (flashSgBone != null) {
                flashSgBone.setHidden(!(showMuzzleFlash && isPrimaryActive && primaryDefaultShotgun));
            }
            if (flashPaBone != null) {
                flashPaBone.setHidden(!(showMuzzleFlash && isPrimaryActive && primaryPanicAttack));
            }
            if (flashWmBone != null) {
                flashWmBone.setHidden(!(showMuzzleFlash && isPrimaryActive && primaryWidowmaker));
            }
            if (flashPistolBone != null) {
                flashPistolBone.setHidden(!(showMuzzleFlash && isSecondaryActive && secondaryPistol));
            }

            // The model data gives head yaw and pitch in degrees, which are converted to radians;
            // for example, a net yaw of 90 becomes about 1.571.
            GeoBone headBone = processor.getBone("HeadPivot");
            if (headBone != null) {
                EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
                headBone.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
                headBone.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
            }

            // Reset arm pitch before applying the recoil kick.
            GeoBone rightArmBone = processor.getBone("Right_arm");
            // Both arms get zero pitch on every frame, so once the kick counter reaches zero, the
            // kick set below is no longer written.
            GeoBone leftArmBone = processor.getBone("Left_arm");
            if (rightArmBone != null) rightArmBone.setRotX(0.0F);
            if (leftArmBone != null) leftArmBone.setRotX(0.0F);

            // Any primary weapon and the pistol count as firearms; Short Circuit and the wrench do
            // not, so they never kick the arms.
            boolean holdingFirearm = isPrimaryActive || (isSecondaryActive && secondaryPistol);
            if (animatable.getArmKickTicksClient() > 0 && holdingFirearm && !forcePda) {
                // Both arms get the same fixed pitch while the kick counter is positive, a firearm
                // is held and the PDA is not out; dancing is not checked here.
                float armKickPitch = 0.04014257279586958F;
                if (rightArmBone != null) rightArmBone.setRotX(armKickPitch);
                if (leftArmBone != null) leftArmBone.setRotX(armKickPitch);
            }
        }
    }
