// Stand-in for Minecraft's RenderPipelines, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
    public static final RenderPipeline SKY = new RenderPipeline("sky");
    public static final RenderPipeline SUNRISE_SUNSET = new RenderPipeline("sunrise_sunset");
    public static final RenderPipeline CELESTIAL = new RenderPipeline("celestial");
    public static final RenderPipeline STARS = new RenderPipeline("stars");

    private RenderPipelines() {
    }
}
