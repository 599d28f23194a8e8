/*
 * Makes a single-stack watch that toggles the player's cloak through CloakUtil on the server. Its
 * 100-point durability serves only as a charge bar. The bar is always shown in a fixed teal
 * colour, and its width follows the damage value. The re-equip animation is skipped when the same
 * item stays in the same slot.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.client.render.item.InvisWatchItemRenderer;
import com.pelmerio.tf2_mobs.common.player.cloak.CloakUtil;

import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoItem;
import software.bernie.geckolib.util.GeckoLibUtil;

public class InvisibilityWatchItem extends Item implements GeoItem {

    public static final int BAR_MAX_DAMAGE = 100;

    private final software.bernie.geckolib.animatable.instance.AnimatableInstanceCache cache =
            GeckoLibUtil.createInstanceCache(this);

    public InvisibilityWatchItem(Properties properties) {
        // Durability sets the max damage to 100, which getBarWidth uses as its scale.
        super(properties.stacksTo(1).durability(BAR_MAX_DAMAGE));
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level.isClientSide()) {
            // Client only swings; the server toggles the cloak.
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        // If CloakUtil refuses the toggle, the use fails and the stack is returned unchanged.
        if (!CloakUtil.tryToggle(player)) {
            return InteractionResultHolder.fail(stack);
        }

        return InteractionResultHolder.consume(stack);
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        final int maxDamage = getMaxDamage(stack);
        final int remaining = Math.max(0, maxDamage - stack.getDamageValue());
        // Example: damage 25 leaves 75 of 100, and round(13 × 75 / 100) = round(9.75) gives 10 of
        // 13 pixels.
        return Math.round(13.0f * remaining / maxDamage);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return 0x30D5C8;
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        if (slotChanged) {
            return true;
        }
        // The same item in the same slot returns false, so changes to the stack's data do not
        // replay the raise animation.
        if (oldStack.getItem() == newStack.getItem()) {
            return false;
        }
        return super.shouldCauseReequipAnimation(oldStack, newStack, false);
    }

    @Override
    public void createGeoRenderer(java.util.function.Consumer<software.bernie.geckolib.animatable.client.GeoRenderProvider> consumer) {
        consumer.accept(new software.bernie.geckolib.animatable.client.GeoRenderProvider() {
            private InvisWatchItemRenderer<InvisibilityWatchItem> renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getGeoItemRenderer() {
                // The renderer is created on first use and then cached in this provider.
                if (this.renderer == null)
                    this.renderer = new InvisWatchItemRenderer<>();
                return this.renderer;
            }
        });
    }

    @Override
    public void registerControllers(software.bernie.geckolib.animation.AnimatableManager.ControllerRegistrar controllers) {
        // No animation controllers.
    }

    @Override
    public software.bernie.geckolib.animatable.instance.AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
