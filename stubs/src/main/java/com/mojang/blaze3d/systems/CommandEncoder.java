// Stand-in for Minecraft's blaze3d CommandEncoder, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.Optional;
import java.util.OptionalDouble;
import java.util.function.Supplier;

public interface CommandEncoder {
    RenderPass createRenderPass(
            Supplier<String> label,
            GpuTextureView colorTexture,
            Optional<?> clearColor,
            GpuTextureView depthTexture,
            OptionalDouble clearDepth
    );
}
