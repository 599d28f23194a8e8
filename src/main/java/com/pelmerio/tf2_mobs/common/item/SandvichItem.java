package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModEntities;
import com.pelmerio.tf2_mobs.common.world.entity.projectile.SandvichEntity;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Each use throws a sandvich owned by the player and costs one durability. The thrown sandvich
 * heals another unit that touches it, or, once its pickup delay has passed, goes back to the
 * thrower as one point of repair (SandvichEntity).
 */
public class SandvichItem extends Item {
    /**
     * Keeps the thrower from picking the sandvich back up the moment it leaves the hand.
     */
    private static final int PICKUP_DELAY_TICKS = 40;

    /**
     * Same launch speed as the Heavy's sandvich toss.
     */
    private static final double THROW_SPEED = 0.55D;

    public SandvichItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide) {
            return InteractionResultHolder.sidedSuccess(stack, true);
        }

        // create may return null. The throw then fails and no durability is spent.
        SandvichEntity sandvich = ModEntities.SANDVICH.get().create(level);
        if (sandvich == null) {
            return InteractionResultHolder.fail(stack);
        }
        // Spawned 0.2 below eye level at the player's feet position, so it does not start inside
        // the player's view.
        sandvich.moveTo(player.getX(), player.getEyeY() - 0.2D, player.getZ(), player.getYRot(), player.getXRot());
        sandvich.setOwner(player);
        sandvich.setPickupDelay(PICKUP_DELAY_TICKS);
        // The look vector has length 1, so the sandvich leaves at 0.55 blocks per tick.
        sandvich.setDeltaMovement(player.getLookAngle().scale(THROW_SPEED));
        level.addFreshEntity(sandvich);

        // hurtAndBreak needs the slot so a break happens in the hand that threw.
        EquipmentSlot slot = hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND;
        stack.hurtAndBreak(1, player, slot);
        return InteractionResultHolder.consume(stack);
    }
}
