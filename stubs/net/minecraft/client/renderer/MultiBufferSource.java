// Stand-in for Minecraft's MultiBufferSource: hands out a vertex consumer per render type; the buffers draw nothing.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    /** The immediate source: every type gets the sink, and ending a batch has nothing to upload. */
    class BufferSource implements MultiBufferSource {
        @Override
        public VertexConsumer getBuffer(RenderType type) { return VertexConsumer.SINK; }

        public void endBatch() {}
    }
}
