// Stand-in for the host API net.minecraft.world.Containers, written from the mod's calls.
package net.minecraft.world;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class Containers {
    private Containers() {}

    public static void dropContents(Level level, BlockPos pos, Container container) { dropContents(level, pos.getX(), pos.getY(), pos.getZ(), container); }
    public static void dropContents(Level level, Entity at, Container container) { dropContents(level, at.getX(), at.getY(), at.getZ(), container); }

    private static void dropContents(Level level, double x, double y, double z, Container container) {
        for (int i = 0; i < container.getContainerSize(); i++) dropItemStack(level, x, y, z, container.getItem(i));
    }

    // Drops the whole stack as one item entity at the centre of the block.
    public static void dropItemStack(Level level, double x, double y, double z, ItemStack stack) {
        // The game splits the stack into random-sized entities that are scattered with random
        // motion.
        if (stack.isEmpty()) return;
        ItemEntity e = new ItemEntity(level, x + 0.5, y + 0.5, z + 0.5, stack.split(stack.getCount()));
        level.addFreshEntity(e);
    }
}
