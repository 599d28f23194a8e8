/*
 * Defines a single armor slot that holds at most one item and leaves the placement rule to the
 * container's check for this index. It also refuses pickup of a stack carrying an enchantment
 * effect that prevents armor change, unless the player is in creative mode.
 */
package com.pelmerio.tf2_mobs.common.menu;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentEffectComponents;
import net.minecraft.world.item.enchantment.EnchantmentHelper;

public class MercArmorSlot extends Slot {
	private final MercArmorContainer armorContainer;
	private final int armorIndex;

	public MercArmorSlot(MercArmorContainer container, int index, int x, int y) {
		super(container, index, x, y);
		this.armorContainer = container;
		this.armorIndex = index;
	}

	@Override
	public boolean mayPlace(ItemStack stack) {
		return this.armorContainer.canPlaceItem(this.armorIndex, stack);
	}

	@Override
	public int getMaxStackSize() {
		return 1;
	}

	@Override
	public boolean mayPickup(Player player) {
		ItemStack stack = this.getItem();
		// An empty slot, or a creative player, falls through to the default pickup rule.
		if (!stack.isEmpty() && EnchantmentHelper.has(stack, EnchantmentEffectComponents.PREVENT_ARMOR_CHANGE) && !player.isCreative()) {
			return false;
		} else {
			return super.mayPickup(player);
		}
	}
}
