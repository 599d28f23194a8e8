// Stand-in for the host API com.mojang.blaze3d.vertex.DefaultVertexFormat, written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class DefaultVertexFormat {
    /**
     * Each format here holds only a name, unlike Minecraft's, which lists vertex elements.
     */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("new_entity");
    public static final VertexFormat POSITION_COLOR_NORMAL = new VertexFormat("position_color_normal");
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color");
    public static final VertexFormat PARTICLE = new VertexFormat("particle");
}
