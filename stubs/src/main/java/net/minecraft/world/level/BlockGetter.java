// Stand-in for Minecraft's BlockGetter, written from the mod's calls; not the game's code.
package net.minecraft.world.level;

public interface BlockGetter {
}
