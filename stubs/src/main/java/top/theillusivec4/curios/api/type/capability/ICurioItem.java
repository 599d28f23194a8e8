// Stand-in for the host API top.theillusivec4.curios.api.type.capability.ICurioItem, written from the mod's calls.
package top.theillusivec4.curios.api.type.capability;

import net.minecraft.world.item.ItemStack;
import top.theillusivec4.curios.api.SlotContext;

public interface ICurioItem {
    default void curioTick(SlotContext slotContext, ItemStack stack) {}

    default boolean canEquip(SlotContext slotContext, ItemStack stack) { return true; }

    default boolean canUnequip(SlotContext slotContext, ItemStack stack) { return true; }

    default boolean canEquipFromUse(SlotContext slotContext, ItemStack stack) { return false; }
}
