// Stand-in for the host API net.minecraft.client.renderer.texture.OverlayTexture, written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_WHITE_U = 0;
    public static final int RED_OVERLAY_V = 3;
    public static final int WHITE_OVERLAY_V = 10;
    public static final int NO_OVERLAY = pack(NO_WHITE_U, WHITE_OVERLAY_V);

    public static int u(float u) { return (int) (u * 15.0F); }
    public static int v(boolean hurt) { return hurt ? RED_OVERLAY_V : WHITE_OVERLAY_V; }
    public static int pack(int u, int v) { return u | v << 16; }
}
