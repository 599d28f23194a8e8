// Stand-in for the host API net.neoforged.neoforge.common.brewing.IBrewingRecipe, written from the mod's calls.
package net.neoforged.neoforge.common.brewing;

import net.minecraft.world.item.ItemStack;

public interface IBrewingRecipe {
    boolean isInput(ItemStack input);

    boolean isIngredient(ItemStack ingredient);

    /** The brewed bottle, or the empty stack when this recipe does not take the pair. */
    ItemStack getOutput(ItemStack input, ItemStack ingredient);
}
