// Stand-in for Minecraft's blaze3d ByteBufferBuilder, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A fixed-size byte buffer; writing past its size or after close() fails. */
public class ByteBufferBuilder implements AutoCloseable {
    private final ByteBuffer buffer;
    private boolean closed;

    private ByteBufferBuilder(int size) {
        this.buffer = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public static ByteBufferBuilder exactlySized(int size) {
        return new ByteBufferBuilder(size);
    }

    ByteBuffer buffer() {
        if (closed) {
            throw new IllegalStateException("ByteBufferBuilder is closed");
        }
        return buffer;
    }

    @Override
    public void close() {
        closed = true;
    }
}
