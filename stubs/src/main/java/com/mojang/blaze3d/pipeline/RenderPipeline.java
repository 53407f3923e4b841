// Stand-in for Minecraft's blaze3d RenderPipeline, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.pipeline;

/** A pipeline is only its label here. */
public class RenderPipeline {
    private final String label;

    public RenderPipeline(String label) {
        this.label = label;
    }

    public String label() {
        return label;
    }

    @Override
    public String toString() {
        return label;
    }
}
