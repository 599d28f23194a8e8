// Stand-in for the host API net.minecraft.world.item.alchemy.Potions, written from the mod's calls.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

/**
 * Only water and awkward are registered; vanilla registers every brewable potion.
 */
public final class Potions {
    public static final Holder<Potion> WATER = register("water", new Potion("water"));
    public static final Holder<Potion> AWKWARD = register("awkward", new Potion("awkward"));

    private static Holder<Potion> register(String id, Potion potion) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, ResourceLocation.withDefaultNamespace(id), potion);
    }
    private Potions() {}
}
