// Stand-in for Minecraft's SpawnGroupData, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

public interface SpawnGroupData {
}
