// Stand-in for the host API net.minecraft.client.renderer.OutlineBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public class OutlineBufferSource implements MultiBufferSource {
    private int teamR = 255, teamG = 255, teamB = 255, teamA = 255;

    /**
     * Drops all vertices, unlike Minecraft.
     */
    @Override public VertexConsumer getBuffer(RenderType renderType) { return VertexConsumer.NO_OP; }

    public void setColor(int red, int green, int blue, int alpha) { teamR = red; teamG = green; teamB = blue; teamA = alpha; }
    public void endOutlineBatch() {}
}
