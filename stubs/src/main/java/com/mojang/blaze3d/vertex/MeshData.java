// Stand-in for Minecraft's blaze3d MeshData, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;
    private boolean closed;

    public MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        if (closed) {
            throw new IllegalStateException("MeshData is closed");
        }
        return vertexBuffer;
    }

    public DrawState drawState() {
        return drawState;
    }

    /**
     * Only sets the flag that makes vertexBuffer() throw; the game's MeshData also frees its
     * vertex and index memory.
     */
    @Override
    public void close() {
        closed = true;
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount) {
    }
}
