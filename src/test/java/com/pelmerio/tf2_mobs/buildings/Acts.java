package com.pelmerio.tf2_mobs.buildings;

import java.util.List;

import com.pelmerio.tf2_mobs.TestHost;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** The player's part in the jobs of buildings, banners and Saxton: commands and right-clicks. */
public final class Acts {
    private Acts() {}

    /** Runs a command as the player (op level 4) and returns its feedback lines. */
    public static List<String> cmd(TestHost h, ServerPlayer p, String line) {
        // Permission level 4 lets op-only commands such as team joins for other players run. The
        // feedback is read from this same source after the command.
        CommandSourceStack src = new CommandSourceStack(h.server, p.serverLevel(), p.position(), p, 4);
        h.server.getCommands().performPrefixedCommand(src, line);
        return src.getFeedback().stream().map(f -> f.message().getString()).toList();
    }

    /** Right-click with the stack in the main hand on the top face of the block at pos. */
    public static InteractionResult useOnTop(ServerPlayer p, ItemStack stack, BlockPos pos) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        // Hits the middle of the block's top face, which is 0.5 above the block's centre.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos).add(0, 0.5, 0), Direction.UP, pos, false);
        return stack.getItem().useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, hit));
    }

    /** Right-click on an entity with whatever is in the main hand. */
    public static InteractionResult click(ServerPlayer p, Entity e, ItemStack stack) {
        p.setItemInHand(InteractionHand.MAIN_HAND, stack);
        return e.interact(p, InteractionHand.MAIN_HAND);
    }

    /** Places a checkpoint block from its item on the block below pos, then right-clicks it until it shows the index. */
    public static void checkpoint(ServerPlayer p, ItemStack item, BlockPos pos, int index) {
        useOnTop(p, item, pos.below());
        // This hit is on pos itself, the placed checkpoint. Each empty-handed right-click raises
        // its index by one, so index n takes n - 1 clicks.
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        for (int i = 1; i < index; i++) p.level().getBlockState(pos).useWithoutItem(p.level(), p, hit);
    }

    public static <T extends Entity> List<T> all(TestHost h, Class<T> cls) {
        // Searches only 200 blocks around the player's box. Callers move the player near the
        // buildings they want to find.
        return h.level.getEntitiesOfClass(cls, h.player.getBoundingBox().inflate(200));
    }
}
