package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModEffects;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Used, the pills are consumed and give the Enlarged Kidneys effect.
 */
public class JaratePillsItem extends Item {
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    private static final int EFFECT_DURATION_TICKS = 600;

    public JaratePillsItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client only swings; the effect is applied and the item used up on the server.
        if (!level.isClientSide) {
            player.addEffect(new MobEffectInstance(ModEffects.ENLARGED_KIDNEYS, EFFECT_DURATION_TICKS));
            // Creative players keep the pills.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }
}
