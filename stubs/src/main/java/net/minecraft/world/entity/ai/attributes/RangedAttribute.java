// Stand-in for the host API net.minecraft.world.entity.ai.attributes.RangedAttribute, written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double min, max;

    /**
     * Unlike the game, inverted bounds or an out-of-range default don't throw here.
     */
    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) { super(descriptionId, defaultValue); this.min = min; this.max = max; }
    public double getMinValue() { return min; }
    public double getMaxValue() { return max; }
    @Override public double sanitizeValue(double v) { return Double.isNaN(v) ? min : Math.max(min, Math.min(max, v)); }
}
