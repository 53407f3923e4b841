// Stand-in for Minecraft's FogType, written from the mod's calls; not the game's code.
package net.minecraft.world.level.material;

public enum FogType {
    LAVA,
    WATER,
    ATMOSPHERIC,
    NONE
}
