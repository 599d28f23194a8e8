/*
 * A wand that stores a RED or BLU mode in the stack's custom data. Using it flips the mode and
 * shows the new team. Left-clicking a living entity assigns it to the mode's team and clears its
 * current targets, and the hit deals no damage.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.team.Tf2Team;
import com.pelmerio.tf2_mobs.common.team.Tf2Teams;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Right-click to toggle RED/BLU mode. Left-click to apply the mode to a living entity.
 */
public class Tf2TeamWandItem extends Item {
    private static final String TAG_MODE = "Mode";

    public Tf2TeamWandItem(Properties properties) {
        super(properties);
    }

    public Tf2Team getMode(ItemStack stack) {
        CustomData custom = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY);
        // A missing tag reads as 0; that value, or any id that does not map to RED or BLU, falls
        // back to RED, so this method only ever returns RED or BLU.
        Tf2Team mode = Tf2Team.fromId(custom.copyTag().getInt(TAG_MODE));
        return mode.isRedOrBlu() ? mode : Tf2Team.RED;
    }

    public void setMode(ItemStack stack, Tf2Team mode) {
        // Any team other than BLU is stored as RED, which keeps the stored mode within the two
        // values getMode accepts.
        final Tf2Team clamped = mode == Tf2Team.BLU ? Tf2Team.BLU : Tf2Team.RED;
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(TAG_MODE, clamped.id));
    }

    public Tf2Team cycleMode(ItemStack stack) {
        Tf2Team next = getMode(stack) == Tf2Team.RED ? Tf2Team.BLU : Tf2Team.RED;
        setMode(stack, next);
        return next;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // The mode flips on both client and server; only the server sends the message, so it
        // appears once.
        Tf2Team newMode = cycleMode(stack);

        if (!level.isClientSide) {
            player.displayClientMessage(
                    Component.translatable("item.tf2_mobs.tf2_team_wand.mode_set", getTeamName(newMode)),
                    true);
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public boolean onLeftClickEntity(ItemStack stack, Player player, Entity entity) {
        if (!(entity instanceof LivingEntity living)) {
            // Returning true stops the attack even when the entity is not living.
            return true;
        }
        if (player.level().isClientSide) {
            return true;
        }

        Tf2Team mode = getMode(stack);
        Tf2Teams.setTeam(living, mode);
        // Clearing the last attacker, the target, the path and the brain's attack memory stops the
        // entity from fighting on against players or mobs that may now be its teammates.
        living.setLastHurtByMob(null);
        if (living instanceof Mob mob) {
            mob.setTarget(null);
            mob.getNavigation().stop();
            mob.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }

        player.displayClientMessage(
                Component.translatable("item.tf2_mobs.tf2_team_wand.added_to_team", living.getDisplayName(), getTeamName(mode)),
                true);

        // Cancel normal attack damage; this action should only change team identity.
        return true;
    }

    private Component getTeamName(Tf2Team team) {
        return switch (team) {
            case RED -> Component.translatable("tf2_mobs.team.red");
            case BLU -> Component.translatable("tf2_mobs.team.blu");
            // Every team other than RED and BLU shows the none label.
            default -> Component.translatable("tf2_mobs.team.none");
        };
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        // Always shows the same fixed text; the current mode is not included.
        tooltipComponents.add(Component.translatable("item.tf2_mobs.team_wand.tooltip").withStyle(ChatFormatting.GRAY));
    }
}
