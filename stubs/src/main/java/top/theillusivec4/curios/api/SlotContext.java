// Stand-in for the host API top.theillusivec4.curios.api.SlotContext, written from the mod's calls.
package top.theillusivec4.curios.api;

import net.minecraft.world.entity.LivingEntity;

public record SlotContext(String identifier, LivingEntity entity, int index, boolean cosmetic, boolean visible) {}
