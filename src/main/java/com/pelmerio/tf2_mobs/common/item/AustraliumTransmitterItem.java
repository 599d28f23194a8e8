/*
 * Lets a player summon a Saxton airplane, either by using the item on a block (spawning in the
 * block above it) or by using it while aiming at nothing (spawning at the player's own block
 * position). Both paths run the same server-side checks in tryFailChecks: open sky, Overworld, and
 * no living Saxton Hale or airplane nearby. They then ask SaxtonSummonHelper to spawn the
 * airplane, consume one item unless the player is in creative, and show an action-bar message. On
 * the client, nothing is checked or spawned; only a sided success is returned.
 */
package com.pelmerio.tf2_mobs.common.item;

import com.pelmerio.tf2_mobs.common.util.SaxtonSummonHelper;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonAirplaneEntity;
import com.pelmerio.tf2_mobs.common.world.entity.SaxtonHaleEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

public class AustraliumTransmitterItem extends Item {

    /**
     * Half-width added to every side of the one-block box at the spawn position, so the search
     * spans from pos-320 to pos+321, which is 641 blocks on each axis, height included.
     */
    private static final double CHECK_RADIUS = 320.0D;

    public AustraliumTransmitterItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();

        if (level instanceof ServerLevel serverLevel) {
            Player player = context.getPlayer();
            // The airplane goes into the block above the clicked one, so the sky and nearby-entity
            // checks use that same position.
            BlockPos spawnPos = context.getClickedPos().above();

            InteractionResult failCheck = tryFailChecks(serverLevel, player, spawnPos);
            // A non-null result means a check failed and its message was already sent; nothing is
            // spawned or consumed.
            if (failCheck != null) return failCheck;

            SaxtonAirplaneEntity airplane = SaxtonSummonHelper.spawnSaxtonAirplane(serverLevel, spawnPos);
            // A null airplane from the helper counts as a failed spawn, and the stack is left
            // untouched.
            if (airplane == null) {
                sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_spawn");
                return InteractionResult.FAIL;
            }

            consumeIfNeeded(player, context.getItemInHand());
            sendSuccess(player, "item.tf2_mobs.australium_transmitter.success");
            return InteractionResult.CONSUME;
        }

        // Only reached when the level is not a ServerLevel; on the client this returns SUCCESS.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);

        if (level instanceof ServerLevel serverLevel) {
            // The airplane spawns at the block the player stands in, so the sky check applies to
            // the player's own position.
            BlockPos spawnPos = player.blockPosition();

            InteractionResult failCheck = tryFailChecks(serverLevel, player, spawnPos);
            // The specific failure result is dropped, and every failure maps to fail with the
            // unchanged stack.
            if (failCheck != null) return InteractionResultHolder.fail(stack);

            SaxtonAirplaneEntity airplane = SaxtonSummonHelper.spawnSaxtonAirplane(serverLevel, spawnPos);
            if (airplane == null) {
                sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_spawn");
                return InteractionResultHolder.fail(stack);
            }

            consumeIfNeeded(player, stack);
            sendSuccess(player, "item.tf2_mobs.australium_transmitter.success");
            return InteractionResultHolder.consume(stack);
        }

        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Nullable
    private InteractionResult tryFailChecks(ServerLevel level, @Nullable Player player, BlockPos spawnPos) {
        if (!level.canSeeSky(spawnPos)) {
            sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_no_sky");
            return InteractionResult.FAIL;
        }

        if (level.dimension() != Level.OVERWORLD) {
            sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_wrong_dimension");
            return InteractionResult.FAIL;
        }

        if (hasNearbySaxton(level, spawnPos)) {
            sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_saxton_exists");
            return InteractionResult.FAIL;
        }

        if (hasNearbySaxtonAirplane(level, spawnPos)) {
            sendFailure(player, "item.tf2_mobs.australium_transmitter.fail_event_running");
            return InteractionResult.FAIL;
        }

        return null;
    }

    private boolean hasNearbySaxton(ServerLevel level, BlockPos center) {
        AABB box = new AABB(center).inflate(CHECK_RADIUS);
        // ENTITY_STILL_ALIVE skips dead entities that are still present in the world, so a dying
        // Saxton Hale does not block a new summon.
        return !level.getEntitiesOfClass(
                SaxtonHaleEntity.class,
                box,
                EntitySelector.ENTITY_STILL_ALIVE
        ).isEmpty();
    }

    private boolean hasNearbySaxtonAirplane(ServerLevel level, BlockPos center) {
        AABB box = new AABB(center).inflate(CHECK_RADIUS);
        return !level.getEntitiesOfClass(
                SaxtonAirplaneEntity.class,
                box,
                EntitySelector.ENTITY_STILL_ALIVE
        ).isEmpty();
    }

    private void consumeIfNeeded(@Nullable Player player, ItemStack stack) {
        // A null player (a use without a player) always consumes one item; only a creative player
        // keeps the stack.
        if (player == null || !player.getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    private void sendFailure(@Nullable Player player, String translationKey) {
        if (player instanceof ServerPlayer serverPlayer) {
            // Passing true sends the text to the action bar above the hotbar instead of chat;
            // non-server players get nothing.
            serverPlayer.displayClientMessage(Component.translatable(translationKey), true);
        }
    }

    private void sendSuccess(@Nullable Player player, String translationKey) {
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.displayClientMessage(Component.translatable(translationKey), true);
        }
    }

    @Override
    public void appendHoverText(
            ItemStack stack,
            TooltipContext context,
            List<Component> tooltip,
            TooltipFlag flag
    ) {
        // A single gray line that is the same for every stack.
        tooltip.add(
                Component.translatable("item.tf2_mobs.australium_transmitter.tooltip")
                        .withStyle(ChatFormatting.GRAY)
        );
    }
}
