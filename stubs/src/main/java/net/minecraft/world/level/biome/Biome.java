// Stand-in for Minecraft's Biome, written from the mod's calls; not the game's code.
package net.minecraft.world.level.biome;

public final class Biome {
}
