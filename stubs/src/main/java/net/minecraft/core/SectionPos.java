// Stand-in for the host API net.minecraft.core.SectionPos, written from the mod's calls.
package net.minecraft.core;

public class SectionPos {
    public static int blockToSectionCoord(int v) { return v >> 4; }
    public static int blockToSectionCoord(double v) { return ((int) Math.floor(v)) >> 4; }
    public static int sectionToBlockCoord(int v) { return v << 4; }
    public static int sectionToBlockCoord(int v, int offset) { return (v << 4) + offset; }
}
