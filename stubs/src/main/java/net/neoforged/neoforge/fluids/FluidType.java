// Stand-in for the host API net.neoforged.neoforge.fluids.FluidType, written from the mod's calls.
package net.neoforged.neoforge.fluids;

/** The properties of a kind of fluid. */
public class FluidType {
    public static final FluidType EMPTY = new FluidType("empty");
    public static final FluidType WATER = new FluidType("water");
    public static final FluidType LAVA = new FluidType("lava");

    private final String descriptionId;

    /**
     * NeoForge builds a FluidType from Properties, not from a description id.
     */
    public FluidType(String descriptionId) { this.descriptionId = descriptionId; }

    public String getDescriptionId() { return descriptionId; }
    public boolean isAir() { return this == EMPTY; }
    @Override public String toString() { return descriptionId; }
}
