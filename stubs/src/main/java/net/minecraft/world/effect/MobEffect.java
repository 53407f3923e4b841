// Stand-in for Minecraft's MobEffect, written from the mod's calls; not the game's code.
package net.minecraft.world.effect;

public class MobEffect {
}
