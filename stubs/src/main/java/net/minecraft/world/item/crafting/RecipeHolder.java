// Stand-in for the host API net.minecraft.world.item.crafting.RecipeHolder, written from the mod's calls.
package net.minecraft.world.item.crafting;

import net.minecraft.resources.ResourceLocation;

public record RecipeHolder<T extends Recipe<?>>(ResourceLocation id, T value) {}
