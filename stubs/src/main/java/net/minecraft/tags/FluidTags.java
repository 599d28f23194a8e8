// Stand-in for the host API net.minecraft.tags.FluidTags, written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.world.level.material.Fluid;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;

public final class FluidTags {
    private FluidTags() {}

    private static TagKey<Fluid> bind(String name) { return TagKey.create(Registries.FLUID, ResourceLocation.withDefaultNamespace(name)); }

    public static final TagKey<Fluid> LAVA = bind("lava");
    public static final TagKey<Fluid> WATER = bind("water");
}
