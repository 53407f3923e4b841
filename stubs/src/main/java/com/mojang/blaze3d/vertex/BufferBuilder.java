// Stand-in for Minecraft's blaze3d BufferBuilder, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.vertex;

import com.mojang.blaze3d.PrimitiveTopology;

import java.nio.ByteBuffer;

/** Writes each vertex's floats into the byte buffer and counts the vertices. */
public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder bytes;
    private final PrimitiveTopology topology;
    private final VertexFormat format;
    private int vertices;

    public BufferBuilder(ByteBufferBuilder bytes, PrimitiveTopology topology, VertexFormat format) {
        this.bytes = bytes;
        this.topology = topology;
        this.format = format;
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        bytes.buffer().putFloat(x).putFloat(y).putFloat(z);
        vertices++;
        return this;
    }

    /**
     * Appends two floats whatever the vertex format, unlike the game's builder, which writes UV
     * only where the format has that element.
     */
    @Override
    public VertexConsumer setUv(float u, float v) {
        bytes.buffer().putFloat(u).putFloat(v);
        return this;
    }

    public MeshData buildOrThrow() {
        if (vertices == 0) {
            throw new IllegalStateException("BufferBuilder has no vertices");
        }
        int indexCount = switch (topology) {
            case QUADS -> vertices / 4 * 6;
        };
        ByteBuffer written = bytes.buffer().duplicate().flip();
        return new MeshData(written, new MeshData.DrawState(format, vertices, indexCount));
    }
}
