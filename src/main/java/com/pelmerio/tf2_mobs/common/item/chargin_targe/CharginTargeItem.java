/*
 * Shield-type item that starts a charge from holding use. use begins item use unless the stack is
 * on cooldown or the player is already charging; onUseTick on the server waits CHARGE_HOLD_TICKS,
 * calls CharginTargeEvents.startCharge, and only when it succeeds sets the stored cooldown, costs
 * one durability, adds the player's item cooldown and ends the use. The cooldown is kept as an
 * absolute game time in the stack's custom data, so it stays with the stack. Vanilla shield
 * blocking is turned off and rendering goes through GeckoLib.
 */
package com.pelmerio.tf2_mobs.common.item.chargin_targe;

import com.pelmerio.tf2_mobs.client.render.item.CharginTargeItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.client.GeoRenderProvider;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CharginTargeItem extends ShieldItem implements GeoItem {

    /**
     * Game tick until which charging is blocked; a stack without the key reads 0 and is off
     * cooldown.
     */
    public static final String TAG_COOLDOWN_UNTIL = "ChargeCooldownUntil";

    /**
     * At 20 ticks a second a charge lasts 2 seconds and the cooldown 12 seconds.
     */
    public static final int CHARGE_DURATION_TICKS = 40;
    public static final int CHARGE_COOLDOWN_TICKS = 240;

    // Ticks the item must be held before a charge starts.
    public static final int CHARGE_HOLD_TICKS = 10;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public CharginTargeItem(Item.Properties properties) {
        // Durability is forced to 64 whatever the given properties say; each successful charge
        // costs 1.
        super(properties.durability(64));
    }

    @Override
    public boolean isValidRepairItem(ItemStack toRepair, ItemStack repair) {
        return repair.is(ItemTags.PLANKS) || super.isValidRepairItem(toRepair, repair);
    }

    /**
     * Either hand counts; the damage resistance in CharginTargeEvents relies on this.
     */
    public static boolean isEquippedBy(LivingEntity entity) {
        return entity.getMainHandItem().getItem() instanceof CharginTargeItem
                || entity.getOffhandItem().getItem() instanceof CharginTargeItem;
    }

    private static long getCooldownUntil(ItemStack stack) {
        CustomData data = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        return data.copyTag().getLong(TAG_COOLDOWN_UNTIL);
    }

    public static boolean isOnCooldown(ItemStack stack, Level level) {
        if (!(stack.getItem() instanceof CharginTargeItem)) return false;
        return getCooldownUntil(stack) > level.getGameTime();
    }

    public static int getCooldownTicksLeft(ItemStack stack, Level level) {
        if (!(stack.getItem() instanceof CharginTargeItem)) return 0;
        // Example: until 1240 at time 1100 leaves 140; once expired the negative gap clamps to 0.
        long left = getCooldownUntil(stack) - level.getGameTime();
        return (int) Math.max(0L, left);
    }

    public static void setCooldown(ItemStack stack, Level level, int ticks) {
        if (!(stack.getItem() instanceof CharginTargeItem)) return;
        // Negative ticks clamp to 0, which sets the end to now and so clears any cooldown.
        long until = level.getGameTime() + Math.max(0, ticks);
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong(TAG_COOLDOWN_UNTIL, until));
    }

    @Override
    public UseAnim getUseAnimation(ItemStack stack) {
        return UseAnim.BLOCK;
    }

    @Override
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        // An effectively endless hold, so starting a charge, not a timeout, normally ends the use.
        return 72000;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (isOnCooldown(stack, level)) {
            return InteractionResultHolder.fail(stack);
        }
        if (CharginTargeEvents.isCharging(player)) {
            return InteractionResultHolder.fail(stack);
        }
        player.startUsingItem(hand);
        return InteractionResultHolder.consume(stack);
    }

    @Override
    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
        if (level.isClientSide) return;

        if (entity instanceof Player player) {
            if (!(stack.getItem() instanceof CharginTargeItem)) return;
            if (isOnCooldown(stack, level)) return;
            if (CharginTargeEvents.isCharging(entity)) return;

            // The remaining count falls from 72000, so remaining 71990 gives elapsed 10, the first
            // tick a charge may start.
            int elapsed = getUseDuration(stack, entity) - remainingUseDuration;
            if (elapsed < CHARGE_HOLD_TICKS) return;

            InteractionHand hand = entity.getUsedItemHand();
            // A refused start, such as when airborne, spends nothing, and the next held tick tries
            // again.
            if (!CharginTargeEvents.startCharge(entity, stack)) return;

            // Cooldown starts as soon as the charge begins.
            setCooldown(stack, level, CHARGE_COOLDOWN_TICKS);

            EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
            stack.hurtAndBreak(1, entity, slot);

            if (player instanceof ServerPlayer sp) {
                // The vanilla cooldown tracker gets the same length as the stored cooldown.
                sp.getCooldowns().addCooldown(this, CHARGE_COOLDOWN_TICKS);
            }

            // Ending use here keeps onUseTick from running again for this hold.
            entity.stopUsingItem();
        }
    }

    @Override
    public boolean canPerformAction(ItemStack stack, ItemAbility itemAbility) {
        // Do not allow vanilla shield-block actions from this item.
        if (itemAbility == ItemAbilities.SHIELD_BLOCK) {
            return false;
        }
        return super.canPerformAction(stack, itemAbility);
    }

    @Override
    public void releaseUsing(ItemStack stack, Level level, LivingEntity livingEntity, int timeLeft) {
        // Releasing does nothing; the cooldown is applied only when a charge starts.
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.tf2_mobs.chargin_targe.tooltip").withStyle(ChatFormatting.GRAY));
    }

    @Override
    public void createGeoRenderer(Consumer<GeoRenderProvider> consumer) {
        consumer.accept(new GeoRenderProvider() {
            // Created on first request and reused afterwards.
            private CharginTargeItemRenderer<?> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null) {
                    this.renderer = new CharginTargeItemRenderer<>();
                }
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
