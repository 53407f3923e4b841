// Stand-in for Minecraft's AbstractTexture, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** A texture is its label, its size in pixels, a view and a sampler. */
public class AbstractTexture {
    private final int width;
    private final int height;
    private final GpuTextureView textureView;
    private final GpuSampler sampler = new GpuSampler();

    public AbstractTexture(String label, int width, int height) {
        this.width = width;
        this.height = height;
        this.textureView = new GpuTextureView(label);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public GpuTextureView getTextureView() {
        return textureView;
    }

    public GpuSampler getSampler() {
        return sampler;
    }
}
