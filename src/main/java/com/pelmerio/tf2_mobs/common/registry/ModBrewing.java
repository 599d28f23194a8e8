package com.pelmerio.tf2_mobs.common.registry;

import com.pelmerio.tf2_mobs.common.recipes.SuspiciousBreadAwkwardBrewingRecipe;

import net.minecraftforge.common.brewing.BrewingRecipeRegistry;

/**
 * Registers custom brewing recipes for Suspicious Bread.
 */
public final class ModBrewing {
    private ModBrewing() {}

    /**
     * Must run once during setup; calling it again adds a duplicate recipe.
     */
    public static void register() {
        // Water potion + Suspicious Bread item -> Awkward potion
        BrewingRecipeRegistry.addRecipe(new SuspiciousBreadAwkwardBrewingRecipe());
    }
}
