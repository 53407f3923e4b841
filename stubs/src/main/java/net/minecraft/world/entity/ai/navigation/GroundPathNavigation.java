// Stand-in for Minecraft's GroundPathNavigation, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.ai.navigation;

public class GroundPathNavigation extends PathNavigation {
}
