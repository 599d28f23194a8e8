package com.pelmerio.tf2_mobs.common.item.spawners;

import com.pelmerio.tf2_mobs.common.world.entity.AbstractTeamBannerEntity;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.DeferredSpawnEggItem;

/**
 * Spawn egg that places a team banner entity on the clicked block face.
 */
public class TeamBannerSpawnerItem extends DeferredSpawnEggItem {

    /**
     * Takes the entity type lazily so the egg can be constructed before the entity registry is
     * populated.
     */
    public TeamBannerSpawnerItem(
            Supplier<? extends EntityType<? extends Mob>> type,
            int backgroundColor,
            int highlightColor,
            Item.Properties properties
    ) {
        super(type, backgroundColor, highlightColor, properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        Level level = ctx.getLevel();

        // The client only reports success so the hand swings; the banner is created on the server
        // alone.
        if (level.isClientSide) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = ctx.getItemInHand();
        BlockPos clickedPos = ctx.getClickedPos();
        Direction face = ctx.getClickedFace();
        // Spawns in the block adjacent to the clicked face, so clicking a block's top places the
        // banner standing on it.
        BlockPos spawnPos = clickedPos.relative(face);

        // The stack's entity data may override the egg's default entity type, so the result is
        // checked rather than assumed to be a banner.
        EntityType<?> type = this.getType(stack);
        if (type == null) {
            return InteractionResult.FAIL;
        }

        Entity raw = type.create(serverLevel);
        if (!(raw instanceof AbstractTeamBannerEntity banner)) {
            // The egg points at an entity that is not a team banner; discard it.
            if (raw != null) {
                raw.discard();
            }
            return InteractionResult.FAIL;
        }

        // Centres the banner horizontally in the block; y stays at the block's bottom edge.
        double x = spawnPos.getX() + 0.5D;
        double y = spawnPos.getY();
        double z = spawnPos.getZ() + 0.5D;

        // Without a player (e.g. a dispenser-style context) the banner faces yaw 0.
        float yaw = (ctx.getPlayer() != null) ? ctx.getPlayer().getYRot() : 0.0F;
        banner.moveTo(x, y, z, yaw, 0.0F);

        // No mob-spawn placement checks here.
        serverLevel.addFreshEntity(banner);

        // Creative-mode players keep the egg; everyone else uses up one.
        if (ctx.getPlayer() != null && !ctx.getPlayer().getAbilities().instabuild) {
            stack.shrink(1);
        }

        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.translatable("item.tf2_mobs.team_banner.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
