// Stand-in for Minecraft's blaze3d GpuBuffer, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.buffers;

/** A buffer that only remembers its label, its size and whether it was closed. */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_VERTEX = 0x20;

    private final String label;
    private final int size;
    private boolean closed;

    public GpuBuffer(String label, int size) {
        this.label = label;
        this.size = size;
    }

    public String label() {
        return label;
    }

    public int size() {
        return size;
    }

    public boolean isClosed() {
        return closed;
    }

    public GpuBufferSlice slice() {
        if (closed) {
            throw new IllegalStateException("Buffer '" + label + "' is closed");
        }
        return new GpuBufferSlice(this, 0, size);
    }

    @Override
    public void close() {
        closed = true;
    }
}
