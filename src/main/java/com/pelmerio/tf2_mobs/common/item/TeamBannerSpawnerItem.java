package com.pelmerio.tf2_mobs.common.item;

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
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.ForgeSpawnEggItem;

import org.jetbrains.annotations.Nullable;

/**
 * Spawn egg that places a team banner entity on the clicked block face.
 */
public class TeamBannerSpawnerItem extends ForgeSpawnEggItem {

    /**
     * Takes the entity type lazily so the egg can be constructed before the entity registry is
     * populated; the raw cast only widens the generic bound to what the superclass accepts.
     */
    public TeamBannerSpawnerItem(
            Supplier<? extends EntityType<?>> type,
            int backgroundColor,
            int highlightColor,
            Item.Properties properties
    ) {
        super((Supplier) type, backgroundColor, highlightColor, properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();

        // The client only reports success so the hand swings; the banner is created on the server
        // alone.
        if (level.f_46443_) {
            return InteractionResult.SUCCESS;
        }

        if (!(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.SUCCESS;
        }

        ItemStack stack = ctx.m_43722_();
        BlockPos clickedPos = ctx.m_8083_();
        Direction face = ctx.m_43719_();
        // Spawns in the block adjacent to the clicked face, so clicking a block's top places the
        // banner standing on it.
        BlockPos spawnPos = clickedPos.m_121945_(face);

        // The stack's tag may override the egg's default entity type, so the result is checked
        // rather than assumed to be a banner.
        EntityType<?> type = this.m_43228_(stack.m_41783_());
        if (type == null) {
            return InteractionResult.FAIL;
        }

        Entity raw = type.m_20615_(serverLevel);
        if (!(raw instanceof AbstractTeamBannerEntity banner)) {
            // The egg points at an entity that is not a team banner; discard it.
            if (raw != null) {
                raw.m_146870_();
            }
            return InteractionResult.FAIL;
        }

        // Centres the banner horizontally in the block; y stays at the block's bottom edge.
        double x = spawnPos.m_123341_() + 0.5D;
        double y = spawnPos.m_123342_();
        double z = spawnPos.m_123343_() + 0.5D;

        // Without a player (e.g. a dispenser-style context) the banner faces yaw 0.
        float yaw = (ctx.m_43723_() != null) ? ctx.m_43723_().m_146908_() : 0.0F;
        banner.m_7678_(x, y, z, yaw, 0.0F);

        // No mob-spawn placement checks here.
        serverLevel.m_7967_(banner);

        // Creative-mode players keep the egg; everyone else uses up one.
        if (ctx.m_43723_() != null && !ctx.m_43723_().m_150110_().f_35937_) {
            stack.m_41774_(1);
        }

        return InteractionResult.m_19078_(level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.tf2_mobs.team_banner.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
