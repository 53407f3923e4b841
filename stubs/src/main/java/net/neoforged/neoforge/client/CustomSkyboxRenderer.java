// Stand-in for NeoForge's CustomSkyboxRenderer, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import org.joml.Matrix4fc;

public interface CustomSkyboxRenderer {
    /** Draws the sky; true means it was drawn and the vanilla sky is skipped. */
    boolean renderSky(LevelRenderState levelRenderState, SkyRenderState skyRenderState, Matrix4fc modelViewMatrix, Runnable setupFog);
}
