package com.pelmerio.tf2_mobs.common.recipes;

import com.pelmerio.tf2_mobs.common.registry.ModItems;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionUtils;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraftforge.common.brewing.IBrewingRecipe;

/**
 * Brewing:
 * - Input: Water Potion
 * - Ingredient: Suspicious Bread item
 * - Output: Awkward Potion
 */
public class SuspiciousBreadAwkwardBrewingRecipe implements IBrewingRecipe {

    @Override
    public boolean isInput(ItemStack input) {
        // Empty stacks are rejected before any item or potion lookup.
        if (input.m_41619_()) return false;
        if (!input.m_150930_(Items.f_42589_)) return false;
        // Only a plain water potion qualifies; splash and lingering variants fail the item check
        // above.
        return PotionUtils.m_43579_(input) == Potions.f_43599_;
    }

    @Override
    public boolean isIngredient(ItemStack ingredient) {
        if (ingredient.m_41619_()) return false;
        return ingredient.m_150930_(ModItems.SUSPICIOUS_BREAD.get());
    }

    @Override
    public ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        // The brewing stand may call this with any pair, so unmatched pairs yield the empty stack,
        // meaning no recipe.
        if (!isInput(input) || !isIngredient(ingredient)) {
            return ItemStack.f_41583_;
        }

        ItemStack out = input.m_41777_();
        // Each brewing slot holds one potion, so the copy is forced to count 1 before the potion
        // type is replaced.
        out.m_41764_(1);
        PotionUtils.m_43549_(out, Potions.f_43602_);
        return out;
    }
}
