// Stand-in for Minecraft's DynamicUniforms, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4fc;
import org.joml.Vector4fc;

/** Hands out a slice of one uniform buffer; the values written are not kept, since nothing reads them. */
public class DynamicUniforms {
    private static final int TRANSFORM_SIZE = 16 * 4 + 4 * 4;

    private final GpuBuffer buffer = new GpuBuffer("Dynamic transforms", TRANSFORM_SIZE);

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator) {
        return buffer.slice();
    }
}
