// Stand-in for the host API net.minecraft.nbt.IntTag, written from the mod's calls.
package net.minecraft.nbt;

public final class IntTag extends NumericTag {
    private final int data;
    private IntTag(int data) { this.data = data; }
    public static IntTag valueOf(int data) { return new IntTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 3; }
}
