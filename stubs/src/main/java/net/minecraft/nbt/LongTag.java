// Stand-in for the host API net.minecraft.nbt.LongTag, written from the mod's calls.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long data;
    private LongTag(long data) { this.data = data; }
    public static LongTag valueOf(long data) { return new LongTag(data); }
    @Override public Number getAsNumber() { return data; }
    @Override public byte getId() { return 4; }
}
