package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.registry.ModSounds;
import com.pelmerio.tf2_mobs.common.world.entity.LivingBreadEntity;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

/**
 * Bucket holding a Living Bread, filled by using a bucket on one (LivingBreadEntity.mobInteract).
 * Used on a block it releases the bread, with the bucket's custom name, and leaves an empty bucket.
 */
public class LivingBreadBucketItem extends Item {
    /**
     * Taken lazily so the item can be built before the entity registry fires.
     */
    private final Supplier<? extends EntityType<? extends LivingBreadEntity>> breadType;

    public LivingBreadBucketItem(Supplier<? extends EntityType<? extends LivingBreadEntity>> breadType, Properties properties) {
        super(properties);
        this.breadType = breadType;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        // The client only swings; the bread is released on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;

        // create may return null. The use then fails and the bucket is kept.
        LivingBreadEntity bread = breadType.get().create(level);
        if (bread == null) return InteractionResult.FAIL;

        // Released in the block next to the clicked face, centred, facing the player.
        BlockPos pos = context.getClickedPos().relative(context.getClickedFace());
        Player player = context.getPlayer();
        // Without a player, as in a dispenser-style use, the bread faces yaw 0.
        float yaw = player != null ? player.getYRot() : 0.0F;
        // y is the bottom of the block, so the bread stands on the floor of that block.
        bread.moveTo(pos.getX() + 0.5D, pos.getY(), pos.getZ() + 0.5D, yaw, 0.0F);

        ItemStack stack = context.getItemInHand();
        if (stack.has(DataComponents.CUSTOM_NAME)) {
            bread.setCustomName(stack.get(DataComponents.CUSTOM_NAME));
        }
        level.addFreshEntity(bread);

        // A null player means everyone nearby hears the sound, including the user.
        level.playSound(null, pos, ModSounds.BREAD_ATTACK.get(), SoundSource.NEUTRAL, 0.8f, 0.8f);

        // Creative players keep the full bucket; otherwise it becomes an empty bucket.
        if (player != null && !player.getAbilities().instabuild) {
            // The hand is set to one empty bucket, whatever the held stack was.
            player.setItemInHand(context.getHand(), new ItemStack(Items.BUCKET));
        }
        // CONSUME in creative as well: the use counts as done even though the bucket stays full.
        return InteractionResult.CONSUME;
    }
}
