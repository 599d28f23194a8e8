/*
 * Defines the charge shield item. A right click starts a charge through CharginTargeEvents instead
 * of blocking, and a per-stack cooldown, stored as an absolute game time, controls when it can be
 * used again. On the server, a successful start writes the cooldown into the stack's tag, costs
 * one durability point and also sets the player's item cooldown for the same 240 ticks. Static
 * helpers let the event code check whether an entity holds the targe and whether a stack is still
 * cooling down. A GeckoLib renderer is supplied for drawing it on the client.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.CharginTargeItemRenderer;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShieldItem;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.common.ToolAction;
import net.minecraftforge.common.ToolActions;

import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.util.GeckoLibUtil;

public class CharginTargeItem extends ShieldItem implements GeoItem {
    /**
     * GeckoLib cache tied to this item instance and returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Stack tag key holding the game time at which the cooldown ends.
     */
    public static final String TAG_COOLDOWN_UNTIL = "ChargeCooldownUntil";
    /**
     * At the standard 20 ticks per second, 40 ticks is two seconds and 240 ticks is twelve
     * seconds.
     */
    public static final int CHARGE_DURATION_TICKS = 40;
    public static final int CHARGE_COOLDOWN_TICKS = 240;

    public CharginTargeItem(Item.Properties properties) {
        super(properties.m_41503_(64));
    }

    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        // Accepts either an item in the tag checked here or anything the shield parent already
        // accepts.
        return repair.m_204117_(ItemTags.f_13168_) || super.m_6832_(toRepair, repair);
    }

    // =========================
    // Resistance helpers
    // =========================
    public static boolean isEquippedBy(LivingEntity living) {
        // Checks both hands, so the resistance handler applies with the targe in either the main
        // hand or the offhand.
        return living.m_21205_().m_41720_() instanceof CharginTargeItem
                || living.m_21206_().m_41720_() instanceof CharginTargeItem;
    }

    // =========================
    // Charge cooldown helpers
    // =========================
    public static boolean isOnCooldown(ItemStack stack, Level level) {
        // Non-targe stacks and stacks with no tag count as ready. Example: a cooldown set at game
        // time 1000 stores 1240; at 1239 the stack is still cooling down, and at 1240 it is ready.
        if (!(stack.m_41720_() instanceof CharginTargeItem)) {
            return false;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return false;
        }
        long until = tag.m_128454_(TAG_COOLDOWN_UNTIL);
        return until > level.m_46467_();
    }

    public static int getCooldownTicksLeft(ItemStack stack, Level level) {
        if (!(stack.m_41720_() instanceof CharginTargeItem)) {
            return 0;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return 0;
        }
        // Remaining ticks are the stored end time minus the current time, clamped at zero; at time
        // 1100 with an end of 1240 this gives 140.
        long left = tag.m_128454_(TAG_COOLDOWN_UNTIL) - level.m_46467_();
        return (int) Math.max(0L, left);
    }

    public static void setCooldown(ItemStack stack, Level level, int ticks) {
        if (!(stack.m_41720_() instanceof CharginTargeItem)) {
            return;
        }
        // Creates the tag if it is missing. A negative duration is clamped to zero, which leaves
        // the stack ready at once.
        stack.m_41784_().m_128356_(TAG_COOLDOWN_UNTIL, level.m_46467_() + Math.max(0, ticks));
    }

    // =========================
    // Item use
    // =========================
    @Override
    public UseAnim m_6164_(ItemStack stack) {
        // No use animation and a zero use duration, because the charge starts on the click itself.
        return UseAnim.NONE;
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 0;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Runs on both sides and reads the cooldown from the stack's tag.
        if (isOnCooldown(stack, level)) {
            return InteractionResultHolder.m_19100_(stack);
        }

        // Only the server starts the charge; if startCharge refuses, no cooldown or durability is
        // spent.
        if (!level.f_46443_) {
            if (!CharginTargeEvents.startCharge(player, stack)) {
                return InteractionResultHolder.m_19100_(stack);
            }

            setCooldown(stack, level, CHARGE_COOLDOWN_TICKS);
            stack.m_41622_(1, player, owner -> owner.m_21190_(hand));

            if (player instanceof ServerPlayer serverPlayer) {
                // The player's item cooldown runs for the same 240 ticks as the cooldown stored in
                // the tag.
                serverPlayer.m_36335_().m_41524_(this, CHARGE_COOLDOWN_TICKS);
            }
        }

        // Reached on the client for any stack not on cooldown, and on the server only after a
        // successful start.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    // the targe cannot be used to block
    @Override
    public boolean canPerformAction(ItemStack stack, ToolAction toolAction) {
        // Blocking is refused here; every other tool action falls through to the shield parent.
        if (toolAction == ToolActions.SHIELD_BLOCK) {
            return false;
        }
        return super.canPerformAction(stack, toolAction);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
        // disabled; charging is triggered instantly on right click
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.tf2_mobs.chargin_targe.tooltip").m_130940_(ChatFormatting.GRAY));
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        // Creates one renderer per extension object and returns it on every getCustomRenderer
        // call.
        consumer.accept(new IClientItemExtensions() {
            private final BlockEntityWithoutLevelRenderer renderer =
                    new CharginTargeItemRenderer<>();

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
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
