package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.raid.Tf2RaidRandomSurvivalEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Starts a TF2 raid on the user at once, skipping the daily raid's chance and cooldown checks. The
 * item is used up only when a raid actually started.
 */
public class RaidItem extends Item {
    public RaidItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The client cannot tell whether a raid will start, so it only swings.
        if (level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }
        // The casts bind the server types that forceStartRaidForPlayer needs. Any other level or
        // player fails and keeps the item.
        if (!(level instanceof ServerLevel serverLevel) || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.fail(stack);
        }

        // When no raid starts (for example outside the overworld) the item is kept.
        if (!Tf2RaidRandomSurvivalEvents.forceStartRaidForPlayer(serverLevel, serverPlayer, serverLevel.getRandom())) {
            return InteractionResultHolder.fail(stack);
        }

        // Creative players keep the item even when a raid started.
        if (!player.getAbilities().instabuild) {
            stack.shrink(1);
        }
        return InteractionResultHolder.consume(stack);
    }
}
