// Stand-in for Minecraft's blaze3d RenderSystem, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.renderer.DynamicUniforms;
import org.joml.Matrix4fStack;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final Matrix4fStack MODEL_VIEW_STACK = new Matrix4fStack(16);
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static final Map<PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL_BUFFERS = new EnumMap<>(PrimitiveTopology.class);

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static Matrix4fStack getModelViewStack() {
        return MODEL_VIEW_STACK;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static void bindDefaultUniforms(RenderPass renderPass) {
    }

    /**
     * Allocates storage only. The game's sequential buffer also fills its indices.
     */
    public static AutoStorageIndexBuffer getSequentialBuffer(PrimitiveTopology topology) {
        return SEQUENTIAL_BUFFERS.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** A shared index buffer that grows to the largest index count asked for; owned here, never closed. */
    public static final class AutoStorageIndexBuffer {
        private final PrimitiveTopology topology;
        private GpuBuffer buffer;

        private AutoStorageIndexBuffer(PrimitiveTopology topology) {
            this.topology = topology;
        }

        public GpuBuffer getBuffer(int indexCount) {
            int size = indexCount * type().bytes();
            // Only the size is checked, not the contents.
            if (buffer == null || buffer.size() < size) {
                buffer = new GpuBuffer("Sequential " + topology + " indices", size);
            }
            return buffer;
        }

        public VertexFormat.IndexType type() {
            // Always INT here, while the game's buffer picks the smallest index type that fits the
            // vertex count.
            return VertexFormat.IndexType.INT;
        }
    }
}
