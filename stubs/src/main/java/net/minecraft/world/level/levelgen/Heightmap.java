// Stand-in for Minecraft's Heightmap, written from the mod's calls; not the game's code.
package net.minecraft.world.level.levelgen;

public class Heightmap {
    public enum Types {
        MOTION_BLOCKING_NO_LEAVES
    }
}
