// Stand-in for the host API top.theillusivec4.curios.api.SlotResult, written from the mod's calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.item.ItemStack;

public record SlotResult(SlotContext slotContext, ItemStack stack) {}
