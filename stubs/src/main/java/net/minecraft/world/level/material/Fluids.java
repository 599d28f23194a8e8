// Stand-in for the host API net.minecraft.world.level.material.Fluids, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Fluids {
    private Fluids() {}

    public static final Fluid EMPTY = register("empty");
    public static final Fluid WATER = register("water");
    public static final Fluid LAVA = register("lava");

    static {
        // Tags are bound in code here; the real game loads fluid tags from data.
        BuiltInRegistries.FLUID.bindTags(java.util.Map.of(
                net.minecraft.tags.FluidTags.WATER, java.util.List.of(BuiltInRegistries.FLUID.wrapAsHolder(WATER)),
                net.minecraft.tags.FluidTags.LAVA, java.util.List.of(BuiltInRegistries.FLUID.wrapAsHolder(LAVA))));
    }

    private static Fluid register(String name) {
        return Registry.register(BuiltInRegistries.FLUID, ResourceLocation.withDefaultNamespace(name), new Fluid());
    }
}
