// Stand-in for Minecraft's blaze3d RenderPass, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

public interface RenderPass extends AutoCloseable {
    void setPipeline(RenderPipeline pipeline);

    void setUniform(String name, GpuBufferSlice value);

    void bindTexture(String name, GpuTextureView texture, GpuSampler sampler);

    void setVertexBuffer(int slot, GpuBufferSlice vertexBuffer);

    void setIndexBuffer(GpuBuffer indexBuffer, VertexFormat.IndexType indexType);

    void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance);

    @Override
    void close();
}
