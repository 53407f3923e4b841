// Stand-in for Minecraft's GameRenderer, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget = new RenderTarget("Main");

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
