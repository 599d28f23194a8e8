// Stand-in for the host API net.minecraft.client.renderer.LightTexture, written from the mod's calls.
package net.minecraft.client.renderer;

public class LightTexture {
    public static final int FULL_BRIGHT = 15728880;
    public static final int FULL_SKY = 15728640;
    public static final int FULL_BLOCK = 240;

    public static int pack(int blockLight, int skyLight) { return blockLight << 4 | skyLight << 20; }
}
