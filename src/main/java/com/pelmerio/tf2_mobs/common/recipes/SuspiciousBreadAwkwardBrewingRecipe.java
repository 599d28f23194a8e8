/*
 * Brewing recipe that turns a water potion plus Suspicious Bread into an awkward potion. getOutput
 * checks both inputs again and builds the result from a copy of the input stack.
 */
package com.pelmerio.tf2_mobs.common.recipes;

import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;

/**
 * Brewing:
 * - Input: Water Potion
 * - Ingredient: Suspicious Bread item
 * - Output: Awkward Potion
 */
public class SuspiciousBreadAwkwardBrewingRecipe implements IBrewingRecipe {

    @Override
    public boolean isInput(ItemStack input) {
        if (input.isEmpty()) return false;
        if (!input.is(Items.POTION)) return false;
        // A potion stack with no contents component counts as PotionContents.EMPTY, which fails
        // the water check.
        return input.getOrDefault(DataComponents.POTION_CONTENTS, PotionContents.EMPTY).is(Potions.WATER);
    }

    @Override
    public boolean isIngredient(ItemStack ingredient) {
        if (ingredient.isEmpty()) return false;
        return ingredient.is(ModItems.SUSPICIOUS_BREAD.get());
    }

    @Override
    public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        // Any pair that does not match gives ItemStack.EMPTY.
        if (!isInput(input) || !isIngredient(ingredient)) {
            return ItemStack.EMPTY;
        }

        ItemStack out = input.copy();
        // The count is set to one, whatever the size of the input stack.
        out.setCount(1);
        // Replaces the whole contents component, so only the awkward potion is kept from the
        // copied input's contents.
        out.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.AWKWARD));
        return out;
    }
}
