// Stand-in for Minecraft's blaze3d DefaultVertexFormat, written from the mod's calls; not the game's code.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    /** Three floats of position. */
    public static final VertexFormat POSITION = new VertexFormat("position", 12);
    /** Three floats of position, two of texture coordinates. */
    public static final VertexFormat POSITION_TEX = new VertexFormat("position_tex", 20);

    private DefaultVertexFormat() {
    }
}
