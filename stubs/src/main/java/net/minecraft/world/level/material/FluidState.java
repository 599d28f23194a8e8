// Stand-in for the host API net.minecraft.world.level.material.FluidState, written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;

public class FluidState {
    private final Fluid fluid;

    public FluidState(Fluid fluid) { this.fluid = fluid; }

    public Fluid getType() { return fluid; }
    public boolean isEmpty() { return fluid == Fluids.EMPTY; }
    /**
     * Every non-empty fluid is a full source here, unlike the real game.
     */
    public boolean isSource() { return !isEmpty(); }
    public int getAmount() { return isEmpty() ? 0 : 8; }
    public boolean is(Fluid f) { return fluid == f; }
    public boolean is(TagKey<Fluid> tag) { return fluid.builtInRegistryHolder().is(tag); }
}
