// Stand-in for the host API net.minecraft.nbt.DoubleTag, written from the mod's calls.
package net.minecraft.nbt;

public final class DoubleTag extends NumericTag {
    private final double data;
    private DoubleTag(double data) { this.data = data; }
    public static DoubleTag valueOf(double data) { return new DoubleTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 6; }
}
