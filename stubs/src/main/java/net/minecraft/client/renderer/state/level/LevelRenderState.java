// Stand-in for Minecraft's LevelRenderState (with NeoForge's added fields), written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.state.level;

import net.neoforged.neoforge.client.CustomSkyboxRenderer;

public class LevelRenderState {
    public final SkyRenderState skyRenderState = new SkyRenderState();
    public int cloudColor;
    public CustomSkyboxRenderer customSkyboxRenderer;
    public boolean shouldResetSkyRenderer;
}
