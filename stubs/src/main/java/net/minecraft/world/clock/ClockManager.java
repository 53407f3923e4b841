// Stand-in for Minecraft's ClockManager, written from the mod's calls; not the game's code.
package net.minecraft.world.clock;

public interface ClockManager {
    long getTotalTicks();
}
