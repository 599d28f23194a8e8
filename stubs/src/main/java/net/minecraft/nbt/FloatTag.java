// Stand-in for the host API net.minecraft.nbt.FloatTag, written from the mod's calls.
package net.minecraft.nbt;

public final class FloatTag extends NumericTag {
    private final float data;
    private FloatTag(float data) { this.data = data; }
    public static FloatTag valueOf(float data) { return new FloatTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 5; }
}
