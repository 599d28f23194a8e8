package com.pelmerio.tf2_mobs.common.menu;

import com.pelmerio.tf2_mobs.common.world.entity.MercEntity;

import net.minecraft.world.Container;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/**
 * Live view of a merc's worn armor as a four-slot container: 0 head, 1 chest, 2 legs, 3 feet, the
 * order of MercBaseMenu's armor slots. Reads and writes go straight to the merc's equipment.
 */
public class MercArmorContainer implements Container {
    /**
     * Index order is the container's contract: slot i of the menu maps to SLOTS[i].
     */
    private static final EquipmentSlot[] SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET
    };

    private final MercEntity merc;

    public MercArmorContainer(MercEntity merc) {
        this.merc = merc;
    }

    @Override
    public int getContainerSize() {
        return SLOTS.length;
    }

    @Override
    public boolean isEmpty() {
        for (EquipmentSlot slot : SLOTS) {
            if (!merc.getItemBySlot(slot).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public ItemStack getItem(int index) {
        // Indexes outside 0..3 throw ArrayIndexOutOfBoundsException.
        return merc.getItemBySlot(SLOTS[index]);
    }

    @Override
    public ItemStack removeItem(int index, int count) {
        ItemStack stack = getItem(index);
        // A count of zero or less takes nothing and leaves the slot untouched.
        if (stack.isEmpty() || count <= 0) return ItemStack.EMPTY;
        // split takes up to count items and leaves the rest in the worn stack. For example, 1 from
        // a single helmet leaves an empty stack, which is then replaced by EMPTY.
        ItemStack taken = stack.split(count);
        // Set again so the merc notices the change of its equipment.
        merc.setItemSlot(SLOTS[index], stack.isEmpty() ? ItemStack.EMPTY : stack);
        return taken;
    }

    @Override
    public ItemStack removeItemNoUpdate(int index) {
        // The slot is emptied even if it was already empty. No change flag is raised beyond the
        // equipment update.
        ItemStack stack = getItem(index);
        merc.setItemSlot(SLOTS[index], ItemStack.EMPTY);
        return stack;
    }

    @Override
    public void setItem(int index, ItemStack stack) {
        merc.setItemSlot(SLOTS[index], stack);
    }

    /**
     * Only items the merc would wear in that slot fit, e.g. a helmet only in slot 0.
     */
    @Override
    public boolean canPlaceItem(int index, ItemStack stack) {
        // Asks the merc which slot the item belongs in. For example, boots report FEET and so fit
        // only at index 3.
        return merc.getEquipmentSlotForItem(stack) == SLOTS[index];
    }

    @Override
    public void setChanged() {
        // Nothing is held here; the merc's equipment is the storage.
    }

    @Override
    public boolean stillValid(Player player) {
        // Only the merc's life is checked, not how far the player is from it.
        return merc.isAlive();
    }

    @Override
    public void clearContent() {
        for (EquipmentSlot slot : SLOTS) {
            // Each slot is emptied through setItemSlot, so the merc sees every removal.
            merc.setItemSlot(slot, ItemStack.EMPTY);
        }
    }
}
