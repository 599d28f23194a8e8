// Stand-in for the host API net.minecraft.client.renderer.RenderBuffers, written from the mod's calls.
package net.minecraft.client.renderer;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource = new MultiBufferSource.BufferSource();
    private final OutlineBufferSource outlineBufferSource = new OutlineBufferSource();

    public MultiBufferSource.BufferSource bufferSource() { return bufferSource; }
    public OutlineBufferSource outlineBufferSource() { return outlineBufferSource; }
}
