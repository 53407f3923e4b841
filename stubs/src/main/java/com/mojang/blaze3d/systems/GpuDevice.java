// Stand-in for Minecraft's blaze3d GpuDevice, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/** Renders nothing: keeps the buffers it created and the draws made since the last takeDraws(). */
public class GpuDevice {
    public record Draw(String label, String pipeline, String texture, int indexCount) {
    }

    private final List<GpuBuffer> buffers = new ArrayList<>();
    private final List<Draw> draws = new ArrayList<>();

    public CommandEncoder createCommandEncoder() {
        // Ignores the target textures and clear values, unlike the game's encoder, whose render
        // pass clears the given color and depth when a clear value is present.
        return (label, color, clearColor, depth, clearDepth) -> new Pass(label.get());
    }

    public GpuBuffer createBuffer(Supplier<String> label, int usage, ByteBuffer data) {
        // Keeps only the remaining byte count and not the data, unlike the game's device, which
        // uploads the bytes to the GPU.
        GpuBuffer buffer = new GpuBuffer(label.get(), data.remaining());
        buffers.add(buffer);
        return buffer;
    }

    public List<GpuBuffer> buffers() {
        return List.copyOf(buffers);
    }

    /** The draws made since the last call, which are then forgotten. */
    public List<Draw> takeDraws() {
        List<Draw> taken = List.copyOf(draws);
        draws.clear();
        return taken;
    }

    private final class Pass implements RenderPass {
        private final String label;
        private RenderPipeline pipeline;
        private String texture;
        private GpuBuffer vertexBuffer;
        private GpuBuffer indexBuffer;
        private VertexFormat.IndexType indexType;
        private boolean closed;

        private Pass(String label) {
            this.label = label;
        }

        @Override
        public void setPipeline(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        /**
         * Binds nothing in this stub, while the game's pass sets the named uniform buffer.
         */
        @Override
        public void setUniform(String name, GpuBufferSlice value) {
        }

        @Override
        public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
            this.texture = texture.label();
        }

        @Override
        public void setVertexBuffer(int slot, GpuBufferSlice slice) {
            this.vertexBuffer = slice.buffer();
        }

        @Override
        public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
            this.indexBuffer = buffer;
            this.indexType = type;
        }

        @Override
        public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
            if (closed || pipeline == null || vertexBuffer == null || indexBuffer == null) {
                throw new IllegalStateException("Render pass '" + label + "' is closed or not set up");
            }
            if (vertexBuffer.isClosed() || indexBuffer.isClosed()) {
                throw new IllegalStateException("Render pass '" + label + "' draws from a closed buffer");
            }
            if ((firstIndex + indexCount) * indexType.bytes() > indexBuffer.size()) {
                throw new IllegalStateException("Render pass '" + label + "' reads past its index buffer");
            }
            draws.add(new Draw(label, pipeline.label(), texture, indexCount));
        }

        @Override
        public void close() {
            closed = true;
        }
    }
}
