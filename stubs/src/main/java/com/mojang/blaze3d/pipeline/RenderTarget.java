// Stand-in for Minecraft's blaze3d RenderTarget, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

public class RenderTarget {
    private final GpuTextureView color;
    private final GpuTextureView depth;

    public RenderTarget(String label) {
        this.color = new GpuTextureView(label + " color");
        this.depth = new GpuTextureView(label + " depth");
    }

    public GpuTextureView getColorTextureView() {
        return color;
    }

    public GpuTextureView getDepthTextureView() {
        return depth;
    }
}
