// Stand-in for Minecraft's EndDragonFight, written from the mod's calls; not the game's code.
package net.minecraft.world.level.dimension.end;

public class EndDragonFight {
}
