// Stand-in for the host API net.minecraft.advancements.AdvancementHolder, written from the mod's calls.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id, Advancement value) {}
