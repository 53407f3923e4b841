// Stand-in for Minecraft's EntitySpawnReason, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    EVENT,
    NATURAL
}
