// Stand-in for the host API net.minecraft.nbt.IntArrayTag, written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

public final class IntArrayTag implements Tag {
    private final int[] data;
    public IntArrayTag(int[] data) { this.data = data; }
    public int[] getAsIntArray() { return data; }
    @Override public byte getId() { return TAG_INT_ARRAY; }
    @Override public Tag copy() { return new IntArrayTag(data.clone()); }
    @Override public String getAsString() { return Arrays.toString(data); }
    /**
     * Gives "[I;[1, 2, 3]]", not Minecraft's SNBT form "[I;1,2,3]".
     */
    @Override public String toString() { return "[I;" + getAsString() + "]"; }
    @Override public boolean equals(Object o) { return o instanceof IntArrayTag t && Arrays.equals(t.data, data); }
    @Override public int hashCode() { return Arrays.hashCode(data); }
}
