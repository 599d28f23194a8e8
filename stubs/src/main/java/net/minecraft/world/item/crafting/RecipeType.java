// Stand-in for the host API net.minecraft.world.item.crafting.RecipeType, written from the mod's calls.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<Recipe<?>> CRAFTING = simple("crafting");
    RecipeType<AbstractCookingRecipe> SMELTING = simple("smelting");
    RecipeType<AbstractCookingRecipe> BLASTING = simple("blasting");
    RecipeType<AbstractCookingRecipe> SMOKING = simple("smoking");
    RecipeType<AbstractCookingRecipe> CAMPFIRE_COOKING = simple("campfire_cooking");

    /**
     * Registers nothing; the real constants go into the recipe type registry.
     */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<T>() { @Override public String toString() { return name; } };
    }
}
