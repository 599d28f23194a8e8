/*
 * Gives GeckoLib the Sniper's fixed geo and animation files and a texture chosen by team, then
 * sets bones each frame in setCustomAnimations from the entity's client-side state. Worn head and
 * feet items hide the hat and feet bones. The active slot and the chosen weapons decide which
 * weapon, jar, kukri and flash bones show, and dancing hides all of them. For the Huntsman, the
 * remaining shoot-animation ticks decide when the Arrow bone hides, when Arrow_hand shows and
 * whether the flame can show. The head pivot tracks the head angles, and both arms tilt while
 * arm-kick ticks remain.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractSniperEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;

import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class SniperModel<T extends AbstractSniperEntity> extends GeoModel<T> {
    private static final String MODID = "tf2_mobs";

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath(MODID, "geo/sniper.geo.json");
    private static final ResourceLocation ANIMS =
            ResourceLocation.fromNamespaceAndPath(MODID, "animations/sniper.animation.json");

    private static final ResourceLocation TEX_RED =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/red_sniper.png");
    private static final ResourceLocation TEX_BLU =
            ResourceLocation.fromNamespaceAndPath(MODID, "textures/entity/blu_sniper.png");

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
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEX_BLU : TEX_RED;
    }

    @Override
    public void setCustomAnimations(T sniper, long instanceId, AnimationState<T> state) {
        super.setCustomAnimations(sniper, instanceId, state);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        GeoBone hat = processor.getBone("Hat");
        GeoBone leftFoot = processor.getBone("Left_foot");
        GeoBone rightFoot = processor.getBone("Right_foot");

        // These flags are recomputed on every call, so taking off the helmet or boots brings the
        // Hat and feet bones back on the next frame.
        boolean hasHelmet = !sniper.getItemBySlot(EquipmentSlot.HEAD).isEmpty();
        boolean hasBoots = !sniper.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        if (hat != null) hat.setHidden(hasHelmet);
        if (leftFoot != null) leftFoot.setHidden(hasBoots);
        if (rightFoot != null) rightFoot.setHidden(hasBoots);

        GeoBone defaultRifle = processor.getBone("Default_rifle");
        GeoBone sydneySleeper = processor.getBone("Sydney_sleeper");
        GeoBone huntsmanBone = processor.getBone("Huntsman");
        GeoBone smgBone = processor.getBone("SMG");
        GeoBone jarBone = processor.getBone("Jar");
        GeoBone kukriBone = processor.getBone("Kukri");
        GeoBone arrowBone = processor.getBone("Arrow");
        GeoBone arrowHandBone = processor.getBone("Arrow_hand");
        GeoBone flameBone = processor.getBone("flame");
        GeoBone rifleFlash = processor.getBone("flash_rifle");
        GeoBone smgFlash = processor.getBone("flash_smg");

        boolean primarySlot = sniper.getActiveSlot() == MercEntity.WeaponSlot.PRIMARY;
        boolean secondarySlot = sniper.getActiveSlot() == MercEntity.WeaponSlot.SECONDARY;
        boolean meleeSlot = sniper.getActiveSlot() == MercEntity.WeaponSlot.MELEE;
        boolean dancing = sniper.isKazotskyDancing();
        AbstractSniperEntity.SniperPrimaryWeapon primaryWeapon = sniper.getPrimaryWeaponClient();
        AbstractSniperEntity.SniperSecondaryWeapon secondaryWeapon = sniper.getSecondaryWeaponClient();
        boolean defaultRifleSelected = primaryWeapon == AbstractSniperEntity.SniperPrimaryWeapon.RIFLE;
        boolean sydneySleeperSelected = primaryWeapon == AbstractSniperEntity.SniperPrimaryWeapon.SYDNEY_SLEEPER;
        boolean huntsmanSelected = primaryWeapon == AbstractSniperEntity.SniperPrimaryWeapon.HUNTSMAN;
        boolean smgSelected = secondaryWeapon == AbstractSniperEntity.SniperSecondaryWeapon.SMG;
        boolean jarateSelected = secondaryWeapon == AbstractSniperEntity.SniperSecondaryWeapon.JARATE;
        // Jarate counts as ready only when it is selected and off cooldown, so the Jar bone hides
        // during the cooldown even in the secondary slot.
        boolean jarateReady = jarateSelected && !sniper.isJarateOnCooldown();
        boolean bowReloading = primarySlot && huntsmanSelected && sniper.getShootAnimTicksClient() > 0;
        int bowReloadRemaining = sniper.getShootAnimTicksClient();
        // Elapsed ticks are 42 minus the remaining count, clamped at zero. So 42 remaining gives
        // 0, 50 gives 0 rather than -8, and 10 gives 32.
        int bowReloadElapsed = Math.max(0, 42 - bowReloadRemaining);
        // The hand arrow shows for elapsed 30 through 40, which is 12 down to 2 remaining ticks.
        // At 1 remaining, elapsed is 41 and it hides again; at 0 remaining, bowReloading is false.
        boolean arrowInHand = bowReloading && bowReloadElapsed >= 30 && bowReloadElapsed <= 40;
        // Because reloading is excluded, the flame can show only while the Arrow bone itself is
        // shown and the client reports a flaming arrow.
        boolean flamingArrow = primarySlot && huntsmanSelected && !bowReloading && sniper.isHuntsmanArrowFlamingClient();

        // Each bone shows only when every term is false, and slots and weapons each come from one
        // value, so at most one primary bone shows. Example: primary slot, HUNTSMAN and not
        // dancing shows Huntsman and hides the rifle, Sydney_sleeper, SMG, Jar and Kukri.
        if (defaultRifle != null) defaultRifle.setHidden(dancing || !primarySlot || !defaultRifleSelected);
        if (sydneySleeper != null) sydneySleeper.setHidden(dancing || !primarySlot || !sydneySleeperSelected);
        if (huntsmanBone != null) huntsmanBone.setHidden(dancing || !primarySlot || !huntsmanSelected);
        if (smgBone != null) smgBone.setHidden(dancing || !secondarySlot || !smgSelected);
        if (jarBone != null) jarBone.setHidden(dancing || !secondarySlot || !jarateReady);
        if (kukriBone != null) kukriBone.setHidden(dancing || !meleeSlot);
        // During a reload the Arrow bone stays hidden the whole time and Arrow_hand shows only
        // inside its window, so at elapsed 0 to 29 and at 41 neither arrow is drawn.
        if (arrowBone != null) arrowBone.setHidden(dancing || !primarySlot || !huntsmanSelected || bowReloading);
        if (arrowHandBone != null) arrowHandBone.setHidden(dancing || !primarySlot || !huntsmanSelected || !arrowInHand);
        if (flameBone != null) flameBone.setHidden(dancing || !flamingArrow);

        // Only the default rifle and the SMG have flash bones looked up here, so firing the Sydney
        // Sleeper or the Huntsman shows no flash from this method.
        boolean flashOn = sniper.getShotFlashTicksClient() > 0 && !dancing;
        if (rifleFlash != null) rifleFlash.setHidden(!flashOn || !primarySlot || !defaultRifleSelected);
        if (smgFlash != null) smgFlash.setHidden(!flashOn || !secondarySlot || !smgSelected);

        GeoBone headPivot = processor.getBone("HeadPivot");
        if (headPivot != null) {
            EntityModelData modelData = state.getData(DataTickets.ENTITY_MODEL_DATA);
            // Head angles arrive in degrees and are scaled by pi/180 to radians, so a yaw of -90
            // becomes about -1.571.
            headPivot.setRotY(modelData.netHeadYaw() * ((float)Math.PI / 180F));
            headPivot.setRotX(modelData.headPitch() * ((float)Math.PI / 180F));
        }

        GeoBone rightArm = processor.getBone("Right_arm");
        GeoBone leftArm = processor.getBone("Left_arm");
        // Both arms are zeroed on every call, overwriting any X rotation they held, so the kick
        // below holds only while arm-kick ticks stay positive.
        if (rightArm != null) rightArm.setRotX(0.0F);
        if (leftArm != null) leftArm.setRotX(0.0F);

        if (sniper.getArmKickTicksClient() > 0) {
            float kick = 0.040142573F;
            if (rightArm != null) rightArm.setRotX(kick);
            if (leftArm != null) leftArm.setRotX(kick);
        }
    }
}
