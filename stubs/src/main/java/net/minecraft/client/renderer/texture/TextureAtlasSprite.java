// Stand-in for the host API net.minecraft.client.renderer.texture.TextureAtlasSprite, written from the mod's calls.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlasSprite {
    private final ResourceLocation name;

    public TextureAtlasSprite(ResourceLocation name) { this.name = name; }

    public ResourceLocation contents() { return name; }
    /**
     * Fixed 0 to 1; Minecraft gives atlas coordinates.
     */
    public float getU0() { return 0; }
    public float getU1() { return 1; }
    public float getV0() { return 0; }
    public float getV1() { return 1; }
}
