// Stand-in for Minecraft's Raid, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.raid;

public class Raid {
}
