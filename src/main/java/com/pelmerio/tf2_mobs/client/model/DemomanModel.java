/*
 * GeckoLib model for demoman entities, with fixed geometry and animations and a texture chosen by
 * team. Every frame, after the base animation, it toggles bone visibility from the worn armor, the
 * held item, the dance state, the active weapon slot, the primary weapon variant and the
 * muzzle-flash timer. It then turns the head to the look direction and applies a small forward arm
 * kick while the kick timer runs.
 */
package com.pelmerio.tf2_mobs.client.model;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;
import com.pelmerio.tf2_mobs.common.world.entity.AbstractDemomanEntity;
import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SwordItem;

import software.bernie.geckolib.animatable.GeoAnimatable;
import software.bernie.geckolib.animation.AnimationProcessor;
import software.bernie.geckolib.animation.AnimationState;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

public class DemomanModel<T extends AbstractDemomanEntity & GeoAnimatable>
        extends GeoModel<T> {

    private static final ResourceLocation MODEL =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "geo/demoman.geo.json");

    private static final ResourceLocation ANIMATIONS =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "animations/demoman.animation.json");

    private static final ResourceLocation TEXTURE_RED =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/red_demoman.png");
    private static final ResourceLocation TEXTURE_BLU =
            ResourceLocation.fromNamespaceAndPath("tf2_mobs", "textures/entity/blu_demoman.png");

    @Override
    public ResourceLocation getModelResource(T animatable) {
        return MODEL;
    }

    @Override
    public ResourceLocation getAnimationResource(T animatable) {
        return ANIMATIONS;
    }

    @Override
    public ResourceLocation getTextureResource(T animatable) {
        return Tf2Teams.getTeam(animatable) == Tf2Team.BLU ? TEXTURE_BLU : TEXTURE_RED;
    }

    @Override
    public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
        // super runs first, so the bone state set below is the last write for this frame.
        super.setCustomAnimations(animatable, instanceId, animationState);

        AnimationProcessor<T> processor = this.getAnimationProcessor();

        // Hide the vest piece when wearing chestplate armor.
        final boolean hasChest = !animatable.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
        // getBone may return null, so every bone step in this method is guarded and skips a
        // missing bone.
        final GeoBone vest = processor.getBone("VastParts");
        if (vest != null) {
            vest.setHidden(hasChest);
        }

        // Hide foot parts when wearing boots.
        final boolean hasBoots = !animatable.getItemBySlot(EquipmentSlot.FEET).isEmpty();
        final GeoBone leftFoot = processor.getBone("Left_foot");
        final GeoBone rightFoot = processor.getBone("Right_foot");
        if (leftFoot != null) {
            leftFoot.setHidden(hasBoots);
        }
        if (rightFoot != null) {
            rightFoot.setHidden(hasBoots);
        }

        // Hide built-in weapon props while dancing or when a sword is held in the main hand.
        final boolean isDancing = animatable.isKazotskyDancing();
        final boolean hidesBuiltInWeapons = hidesBuiltInWeapons(animatable.getMainHandItem());
        // If either condition holds, all five weapon props are hidden, whatever the slot.
        final boolean hideWeapons = isDancing || hidesBuiltInWeapons;

        // Show model props for the currently active slot.
        final MercEntity.WeaponSlot slot = animatable.getActiveSlot();
        // At most one of these three flags is true. A slot that matches none of them hides every
        // prop.
        final boolean weaponsShown = slot == MercEntity.WeaponSlot.PRIMARY;
        final boolean stickyShown = slot == MercEntity.WeaponSlot.SECONDARY;
        final boolean pipeShown = slot == MercEntity.WeaponSlot.MELEE;

        GeoBone launcherBone = processor.getBone("Grenade_launcher");
        GeoBone pipeBone = processor.getBone("Pipe");
        GeoBone lochBone = processor.getBone("Loch");
        GeoBone stickyBone = processor.getBone("Sticky");
        GeoBone bottleBone = processor.getBone("Bottle");
        AbstractDemomanEntity.DemoPrimaryWeapon primaryWeapon = animatable.getPrimaryWeaponClient();
        // The variant decides between the Pipe and Loch bones. For example, the PRIMARY slot with
        // LOCH_N_LOAD shows the launcher and Loch and hides Pipe.
        boolean showStockPrimary = primaryWeapon == AbstractDemomanEntity.DemoPrimaryWeapon.STOCK;
        boolean showLochPrimary = primaryWeapon == AbstractDemomanEntity.DemoPrimaryWeapon.LOCH_N_LOAD;

        if (launcherBone != null) {
            // The launcher body depends only on the slot, so it shows with either primary variant.
            launcherBone.setHidden(hideWeapons || !weaponsShown);
        }
        if (pipeBone != null) {
            pipeBone.setHidden(hideWeapons || !weaponsShown || !showStockPrimary);
        }
        if (lochBone != null) {
            lochBone.setHidden(hideWeapons || !weaponsShown || !showLochPrimary);
        }
        if (stickyBone != null) {
            stickyBone.setHidden(hideWeapons || !stickyShown);
        }
        if (bottleBone != null) {
            // The bottle is the melee prop and shows only when the MELEE slot is active.
            bottleBone.setHidden(hideWeapons || !pipeShown);
        }

        // Show only the active weapon muzzle flash.
        GeoBone flashPipe = processor.getBone("flash_sg2");
        GeoBone flashLoch = processor.getBone("flash_ll");
        GeoBone flashSticky = processor.getBone("flash_sg");
        // The flash bones follow the flash timer, the slot and the variant, and they do not
        // consult hideWeapons.
        final boolean showFlash = animatable.getShotFlashTicksClient() > 0;
        if (flashPipe != null) {
            flashPipe.setHidden(!showFlash || !weaponsShown || !showStockPrimary);
        }
        if (flashLoch != null) {
            flashLoch.setHidden(!showFlash || !weaponsShown || !showLochPrimary);
        }
        if (flashSticky != null) {
            // The sticky flash goes with the SECONDARY slot.
            flashSticky.setHidden(!showFlash || !stickyShown);
        }

        // Rotate head pivot to track entity look direction.
        var headBone = processor.getBone("HeadPivot");
        if (headBone != null) {
            EntityModelData entityData = animationState.getData(DataTickets.ENTITY_MODEL_DATA);
            assert entityData != null;
            // The model data gives degrees, and the bones take radians, so 30° of yaw becomes
            // about 0.524 rad.
            headBone.setRotY(entityData.netHeadYaw() * Mth.DEG_TO_RAD);
            headBone.setRotX(entityData.headPitch() * Mth.DEG_TO_RAD);
        }

        // Arm pose: base both arms at 0°, then kick them forward (about 2.3°) while the arm kick timer runs.
        GeoBone rightArmBone = processor.getBone("Right_arm");
        GeoBone leftArmBone = processor.getBone("Left_arm");
        if (rightArmBone != null) {
            // Both arms are reset every frame, so the kick stops as soon as the timer reaches
            // zero.
            rightArmBone.setRotX(0f);
        }
        if (leftArmBone != null) {
            leftArmBone.setRotX(0f);
        }
        if (animatable.getArmKickTicksClient() > 0) {
            // Both arms get the same angle for as long as the kick ticks stay above zero.
            final float armKickRadians = 0.040142573F;
            if (rightArmBone != null) {
                rightArmBone.setRotX(armKickRadians);
            }
            if (leftArmBone != null) {
                leftArmBone.setRotX(armKickRadians);
            }
        }
    }

    private static boolean hidesBuiltInWeapons(ItemStack stack) {
        // Any SwordItem, subclasses included, counts, and an empty stack returns false before the
        // item check.
        return !stack.isEmpty() && stack.getItem() instanceof SwordItem;
    }
}
