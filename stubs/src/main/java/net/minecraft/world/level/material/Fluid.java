// Stand-in for Minecraft's Fluid, written from the mod's calls; not the game's code.
package net.minecraft.world.level.material;

public abstract class Fluid {
}
