// Stand-in for the host API net.minecraft.world.item.alchemy.PotionBrewing, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.brewing.IBrewingRecipe;
import net.neoforged.neoforge.event.brewing.RegisterBrewingRecipesEvent;

/** The brewing recipes of a running server, as its brewing stands use them (no vanilla mixes are loaded here). */
public class PotionBrewing {
    private final List<IBrewingRecipe> recipes;

    PotionBrewing(List<IBrewingRecipe> recipes) { this.recipes = List.copyOf(recipes); }

    /** Builds the server's brewing recipes: RegisterBrewingRecipesEvent lets mods add theirs. */
    public static PotionBrewing bootstrap(RegistryAccess registryAccess) {
        Builder builder = new Builder();
        NeoForge.EVENT_BUS.post(new RegisterBrewingRecipesEvent(builder, registryAccess));
        return builder.build();
    }

    public boolean hasMix(ItemStack input, ItemStack ingredient) { return !output(input, ingredient).isEmpty(); }

    /** What a brewing stand makes of a bottle and its ingredient: the first recipe's output, else the bottle unchanged. */
    public ItemStack mix(ItemStack ingredient, ItemStack potion) {
        ItemStack out = output(potion, ingredient);
        return out.isEmpty() ? potion : out;
    }

    private ItemStack output(ItemStack input, ItemStack ingredient) {
        if (input.isEmpty() || ingredient.isEmpty()) return ItemStack.EMPTY;
        for (IBrewingRecipe r : recipes) {
            ItemStack out = r.getOutput(input, ingredient);
            if (!out.isEmpty()) return out;
        }
        return ItemStack.EMPTY;
    }

    public static class Builder {
        private final List<IBrewingRecipe> recipes = new ArrayList<>();

        public void addRecipe(IBrewingRecipe recipe) { recipes.add(recipe); }

        public PotionBrewing build() { return new PotionBrewing(recipes); }
    }
}
