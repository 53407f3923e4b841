// Stand-in for Minecraft's blaze3d PrimitiveTopology, written from the mod's calls; not the game's code.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    QUADS
}
