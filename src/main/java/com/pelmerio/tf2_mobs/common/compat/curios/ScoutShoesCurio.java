/*
 * Curio behaviour for the scout shoes item that lets a player equip the stack into a curio slot by
 * using it.
 */
package com.pelmerio.tf2_mobs.common.compat.curios;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.type.capability.ICurioItem;

public final class ScoutShoesCurio implements ICurioItem {
    @Override
    public boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) {
        return true;
    }
}
