/*
 * Runs a 6000-tick recharge whose state lives in the stack's custom data. makeDeactivated stores
 * the tick when recharge ends, plus a team id. updateRecharge runs on the server from the
 * inventory tick and from the dropped-item update. It either finishes the recharge, clearing both
 * tags and resetting damage, or writes the remaining fraction into the damage value. The
 * durability bar shows that fraction. isCharged refreshes the state before it reports.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class ReanimatorItem extends Item implements GeoItem {

    public static final int RECHARGE_TICKS = 6000;
    public static final int BAR_MAX_DAMAGE = 100;

    private static final String TAG_RECHARGE_END = "ReanimatorRechargeEnd";
    private static final String TAG_TEAM = "ReanimatorTeam";

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public ReanimatorItem(Properties properties) {
        // A durability of 100 lets the damage value hold the remaining recharge as a percentage.
        super(properties.stacksTo(1).durability(BAR_MAX_DAMAGE));
        // Registers this item for synced GeckoLib animations
        software.bernie.geckolib.animatable.SingletonGeoAnimatable.registerSyncedAnimatable(this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }

    @Override
    public void createGeoRenderer(java.util.function.Consumer<software.bernie.geckolib.animatable.client.GeoRenderProvider> consumer) {
        consumer.accept(new software.bernie.geckolib.animatable.client.GeoRenderProvider() {
            private com.pelmerio.tf2_mobs.client.render.item.ReanimatorItemRenderer renderer;

            @Override
            public net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                if (this.renderer == null)
                    this.renderer = new com.pelmerio.tf2_mobs.client.render.item.ReanimatorItemRenderer();
                return this.renderer;
            }
        });
    }

    private static CompoundTag getData(ItemStack stack) {
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
    }

    public static boolean isCharged(ItemStack stack, Level level) {
        updateRecharge(stack, level);
        // The stack counts as charged once no end tick is stored. On the client updateRecharge
        // does nothing, so the answer depends on the data already on the stack.
        return getRechargeEnd(stack) <= 0L;
    }

    public static long getRechargeEnd(ItemStack stack) {
        CompoundTag tag = getData(stack);
        // A missing tag reads as 0, which means no recharge is running.
        return Math.max(0L, tag.getLong(TAG_RECHARGE_END));
    }

    public static long getRechargeTicks(ItemStack stack, Level level) {
        long rechargeEnd = getRechargeEnd(stack);
        if (rechargeEnd <= 0L) {
            return 0L;
        }
        // Example: end tick 10000 at game time 7000 leaves 3000 ticks; a past end tick gives 0.
        return Math.max(0L, rechargeEnd - level.getGameTime());
    }

    public static void makeDeactivated(ItemStack stack, Tf2Team team, Level level) {
        // The end tick is absolute game time, so the recharge keeps counting while the stack sits
        // in a container.
        long rechargeEnd = level.getGameTime() + RECHARGE_TICKS;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putLong(TAG_RECHARGE_END, rechargeEnd);
            tag.putInt(TAG_TEAM, team.id);
        });
        updateDamageBar(stack, level);
    }

    public static Tf2Team getStoredTeam(ItemStack stack) {
        CompoundTag tag = getData(stack);
        // Type 3 is the NBT int tag, so a stack without a stored team gives NONE.
        if (!tag.contains(TAG_TEAM, 3)) {
            return Tf2Team.NONE;
        }
        return Tf2Team.fromId(tag.getInt(TAG_TEAM));
    }

    public static void updateRecharge(ItemStack stack, Level level) {
        if (level.isClientSide) {
            return;
        }
        long rechargeEnd = getRechargeEnd(stack);
        if (rechargeEnd <= 0L) {
            return;
        }
        // Once the game time reaches the end tick, the stored data is cleared; before that, only
        // the bar is refreshed.
        if (level.getGameTime() >= rechargeEnd) {
            finishRecharge(stack);
        } else {
            updateDamageBar(stack, level);
        }
    }

    private static void finishRecharge(ItemStack stack) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.remove(TAG_RECHARGE_END);
            tag.remove(TAG_TEAM);
        });
        CompoundTag tag = getData(stack);
        // If the tags removed here were the only custom data, the component is dropped, so a
        // recharged stack carries no empty custom-data entry.
        if (tag.isEmpty()) {
            stack.remove(DataComponents.CUSTOM_DATA);
        }
        stack.setDamageValue(0);
    }

    private static void updateDamageBar(ItemStack stack, Level level) {
        long ticks = getRechargeTicks(stack, level);
        if (ticks <= 0L) {
            stack.setDamageValue(0);
            return;
        }
        // Example: 3000 ticks left gives 0.5, then ceil(50) and damage 50. With 1 tick left,
        // 1/6000 × 100 rounds up to 1. The minimum of 1 keeps damage above zero until
        // finishRecharge resets it.
        float remainingFraction = ticks / (float) RECHARGE_TICKS;
        int damage = Mth.clamp(Mth.ceil(remainingFraction * BAR_MAX_DAMAGE), 1, BAR_MAX_DAMAGE);
        stack.setDamageValue(damage);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.inventoryTick(stack, level, entity, slot, selected);
        updateRecharge(stack, level);
    }

    @Override
    public boolean onEntityItemUpdate(ItemStack stack, ItemEntity entity) {
        updateRecharge(stack, entity.level());
        // Returning false lets the normal item-entity update carry on after the recharge check.
        return false;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar appears only while a recharge end tick is stored.
        return getRechargeEnd(stack) > 0L;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        if (getRechargeEnd(stack) <= 0L) {
            return 13;
        }
        // Example: damage 50 gives (1 − 0.5) × 13 = 6.5, which rounds to 7 pixels.
        return Mth.clamp(Math.round((1.0f - (stack.getDamageValue() / (float) BAR_MAX_DAMAGE)) * 13.0f), 0, 13);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0xFFFF55;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        if (slotChanged) {
            return true;
        }
        // Keeping the same item in the same slot does not replay the equip animation when the
        // damage value changes each tick.
        return oldStack.getItem() != newStack.getItem();
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, java.util.List<net.minecraft.network.chat.Component> tooltip, TooltipFlag tooltipFlag) {
        // Holding Shift shows the four detail lines; otherwise a single hint line appears.
        if (net.minecraft.client.gui.screens.Screen.hasShiftDown()) {
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.tf2_mobs.reanimator.bind").withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.tf2_mobs.reanimator.revive").withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.tf2_mobs.reanimator.warning").withStyle(net.minecraft.ChatFormatting.GRAY));
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.tf2_mobs.reanimator.recharge").withStyle(net.minecraft.ChatFormatting.GRAY));
        } else {
        tooltip.add(net.minecraft.network.chat.Component.translatable("tooltip.tf2_mobs.team_tablet.shift").withStyle(net.minecraft.ChatFormatting.GRAY));
        }
    }
}
