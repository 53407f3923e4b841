// Stand-in for Minecraft's blaze3d GpuSampler, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.textures;

public class GpuSampler {
}
