// Stand-in for Minecraft's blaze3d GpuTextureView, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.textures;

public class GpuTextureView {
    private final String label;

    public GpuTextureView(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }
}
