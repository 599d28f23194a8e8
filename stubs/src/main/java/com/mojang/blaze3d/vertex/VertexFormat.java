// Stand-in for the host API com.mojang.blaze3d.vertex.VertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) { this.name = name; }

    @Override public String toString() { return name; }

    /**
     * Minecraft's Mode also has strip and fan modes.
     */
    public enum Mode { LINES, DEBUG_LINES, TRIANGLES, QUADS }
}
