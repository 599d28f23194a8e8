// Stand-in for the host API net.minecraft.client.renderer.MultiBufferSource, written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType renderType);

    class BufferSource implements MultiBufferSource {
        /**
         * Drops all vertices, unlike Minecraft.
         */
        @Override public VertexConsumer getBuffer(RenderType renderType) { return VertexConsumer.NO_OP; }
        public void endBatch() {}
        public void endBatch(RenderType renderType) {}
    }
}
