// Stand-in for Minecraft's blaze3d GpuBufferSlice, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.buffers;

public record GpuBufferSlice(GpuBuffer buffer, long offset, long length) {
}
