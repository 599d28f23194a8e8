/*
 * Supplies GeckoLib resources for Heavy mercs, with a team-based texture, then adjusts bones on
 * each frame from client-side entity state. Feet are hidden when the feet slot is filled, and only
 * the chosen weapon of the active slot shows unless the entity is dancing. Both barrels spin by
 * one angle from the entity; primary flames follow a continuous firing flag, while secondary
 * flashes follow a shot counter. Only the two secondary shotguns give an arm kick, and head yaw
 * and pitch come from the entity model data.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractHeavyEntity;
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

public class HeavyModel<T extends AbstractHeavyEntity & GeoAnimatable> extends GeoModel<T> {

    private static final ResourceLocation MODEL = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/heavy.geo.json");
    private static final ResourceLocation ANIMS = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/heavy.animation.json");
    private static final ResourceLocation TEX_RED = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_heavy.png");
    private static final ResourceLocation TEX_BLU = ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_heavy.png");

    @Override
    public ResourceLocation getModelResource(T _animatable) { return MODEL; }

    @Override
    public ResourceLocation getTextureResource(T _animatable) {
        // Any team result other than BLU gets the RED texture.
        return Tf2Teams.getTeam(_animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public ResourceLocation getAnimationResource(T _animatable) { return ANIMS; }

    @Override
    public void setCustomAnimations(T anim, long instanceId, AnimationState<T> state) {
        // 先让父类处理默认逻辑
        super.setCustomAnimations(anim, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // 鞋子逻辑
        boolean shoesEquipped = !anim.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        // Anything in the feet slot hides both foot bones, and an empty slot shows them again; a
        // bone missing from the geometry is skipped.
        GeoBone leftFootBone = processor.getBone("left_foot");
        GeoBone rightFootBone = processor.getBone("right_foot");
        if (leftFootBone != null) leftFootBone.setHidden(shoesEquipped);
        if (rightFootBone != null) rightFootBone.setHidden(shoesEquipped);

        boolean kazotskyDancing = anim.isKazotskyDancing();
        boolean isPrimaryActive = anim.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean isSecondaryActive = anim.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;

        // No type check is needed here because T is bound to AbstractHeavyEntity.
        AbstractHeavyEntity.HeavyPrimaryWeapon primaryWeapon = anim.getPrimaryWeaponClient();
        AbstractHeavyEntity.HeavySecondaryWeapon secondaryWeapon = anim.getSecondaryWeaponClient();
        boolean primaryMinigun = primaryWeapon == AbstractHeavyEntity.HeavyPrimaryWeapon.MINIGUN;
        boolean primaryHuoLong = primaryWeapon == AbstractHeavyEntity.HeavyPrimaryWeapon.HUO_LONG_HEATER;
        boolean primaryTomislav = primaryWeapon == AbstractHeavyEntity.HeavyPrimaryWeapon.TOMISLAV;
        boolean primaryNatascha = primaryWeapon == AbstractHeavyEntity.HeavyPrimaryWeapon.NATASCHA;
        boolean secondarySandvich = secondaryWeapon == AbstractHeavyEntity.HeavySecondaryWeapon.SANDVICH;
        boolean secondaryShotgun = secondaryWeapon == AbstractHeavyEntity.HeavySecondaryWeapon.SHOTGUN;
        boolean secondaryPanicAttack = secondaryWeapon == AbstractHeavyEntity.HeavySecondaryWeapon.PANIC_ATTACK;

        GeoBone primaryMinigunBone = processor.getBone("Minigun");
        GeoBone primaryHuoLongBone = processor.getBone("Huo-long");
        GeoBone primaryTomislavBone = processor.getBone("Tomislav");
        GeoBone primaryNataschaBone = processor.getBone("Natascha");
        GeoBone secondarySandvichBone = processor.getBone("sandvich");
        GeoBone secondaryShotgunBone = processor.getBone("Default_shotgun");
        GeoBone secondaryPanicAttackBone = processor.getBone("Panic_attack");

        // A bone is hidden if the entity dances, its slot is not active, or it is not the chosen
        // weapon; for example, PRIMARY with TOMISLAV leaves only Tomislav visible among these
        // seven.
        if (primaryMinigunBone != null) primaryMinigunBone.setHidden(kazotskyDancing || !isPrimaryActive || !primaryMinigun);
        if (primaryHuoLongBone != null) primaryHuoLongBone.setHidden(kazotskyDancing || !isPrimaryActive || !primaryHuoLong);
        if (primaryTomislavBone != null) primaryTomislavBone.setHidden(kazotskyDancing || !isPrimaryActive || !primaryTomislav);
        if (primaryNataschaBone != null) primaryNataschaBone.setHidden(kazotskyDancing || !isPrimaryActive || !primaryNatascha);
        if (secondarySandvichBone != null) secondarySandvichBone.setHidden(kazotskyDancing || !isSecondaryActive || !secondarySandvich);
        if (secondaryShotgunBone != null) secondaryShotgunBone.setHidden(kazotskyDancing || !isSecondaryActive || !secondaryShotgun);
        if (secondaryPanicAttackBone != null) secondaryPanicAttackBone.setHidden(kazotskyDancing || !isSecondaryActive || !secondaryPanicAttack);

        // 旋转 gun_barrel
        float barrelAngle = anim.getBarrelSpinAngleRad();
        // Both barrel bones get the same Z rotation whichever primary is chosen, and the angle is
        // set rather than added, so the entity supplies the running total.
        GeoBone gunBarrelBone = processor.getBone("gun_barrel");
        GeoBone nataschaBarrelBone = processor.getBone("natascha_barrel");
        if (gunBarrelBone != null) gunBarrelBone.setRotZ(barrelAngle);
        if (nataschaBarrelBone != null) nataschaBarrelBone.setRotZ(barrelAngle);

        // 枪口火焰逻辑
        boolean isFiring = anim.isFiringActiveClient() && isPrimaryActive && !kazotskyDancing;
        // Primary flames use the continuous firing flag, which already requires the primary slot
        // and no dancing; secondary flashes use the shot counter and check the slot below.
        boolean isShotFlashActive = anim.getShotFlashTicksClient() > 0 && !kazotskyDancing;
        GeoBone muzzleFlashBone = processor.getBone("muzzle_flash");
        GeoBone huoLongMuzzleFlashBone = processor.getBone("huo_long_muzzle_flash");
        GeoBone tomislavMuzzleFlashBone = processor.getBone("tomislav_muzzle_flash");
        GeoBone nataschaMuzzleFlashBone = processor.getBone("muzzle_flash_natasha");
        GeoBone shotgunMuzzleFlashBone = processor.getBone("flash_sg");
        GeoBone panicMuzzleFlashBone = processor.getBone("flash_pa");

        if (muzzleFlashBone != null) muzzleFlashBone.setHidden(!isFiring || !primaryMinigun);
        if (huoLongMuzzleFlashBone != null) huoLongMuzzleFlashBone.setHidden(!isFiring || !primaryHuoLong);
        if (tomislavMuzzleFlashBone != null) tomislavMuzzleFlashBone.setHidden(!isFiring || !primaryTomislav);
        if (nataschaMuzzleFlashBone != null) nataschaMuzzleFlashBone.setHidden(!isFiring || !primaryNatascha);
        // Shotgun and Panic Attack flashes need a positive shot counter, the secondary slot and
        // the matching weapon; the sandvich has no flash bone.
        if (shotgunMuzzleFlashBone != null) shotgunMuzzleFlashBone.setHidden(!isShotFlashActive || !isSecondaryActive || !secondaryShotgun);
        if (panicMuzzleFlashBone != null) panicMuzzleFlashBone.setHidden(!isShotFlashActive || !isSecondaryActive || !secondaryPanicAttack);

            GeoBone headBone = processor.getBone("HeadPivot");
            if (headBone != null) {
                // The entity's head yaw and pitch arrive in degrees and are converted to radians;
                // for example, a pitch of 45 becomes about 0.785.
                EntityModelData entityData = state.getData(DataTickets.ENTITY_MODEL_DATA);
                headBone.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
                headBone.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
            }

            // Clear stale arm pose from previous frames before applying current weapon kick.
            GeoBone rightArmBone = processor.getBone("Right_arm");
            GeoBone leftArmBone = processor.getBone("Left_arm");
            if (rightArmBone != null) rightArmBone.setRotX(0.0F);
            if (leftArmBone != null) leftArmBone.setRotX(0.0F);

            // Only the two secondary shotguns kick the arms; the primaries and the sandvich never
            // do, and dancing is not checked.
            boolean usingSecondaryShotgun = isSecondaryActive && (secondaryShotgun || secondaryPanicAttack);
            if (anim.getArmKickTicksClient() > 0 && usingSecondaryShotgun) {
                // Both arms get the same fixed pitch while the kick counter is positive.
                float armKickPitch = 0.04014257279586958F;
                if (rightArmBone != null) rightArmBone.setRotX(armKickPitch);
                if (leftArmBone != null) leftArmBone.setRotX(armKickPitch);
            }
        }
    }
