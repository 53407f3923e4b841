// Stand-in for NeoForge's ExtractLevelRenderStateEvent, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class ExtractLevelRenderStateEvent extends Event {
    private final LevelRenderState renderState;

    public ExtractLevelRenderStateEvent(LevelRenderState renderState) {
        this.renderState = renderState;
    }

    public LevelRenderState getRenderState() {
        return renderState;
    }
}
