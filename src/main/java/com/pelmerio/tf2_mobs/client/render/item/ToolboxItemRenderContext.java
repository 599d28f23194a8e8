package com.pelmerio.tf2_mobs.client.render.item;

import net.minecraft.world.item.ItemStack;

/**
 * Makes the toolbox stack currently being drawn available per thread to code reached during that
 * draw. get returns the empty stack, never null, when nothing is set.
 */
public final class ToolboxItemRenderContext {
	private static final ThreadLocal<ItemStack> STACK = new ThreadLocal<>();

	public static void set(ItemStack stack) {
		STACK.set(stack);
	}

	public static ItemStack get() {
		ItemStack st = STACK.get();
		return st == null ? ItemStack.EMPTY : st;
	}

	public static void clear() {
		STACK.remove();
	}
}
