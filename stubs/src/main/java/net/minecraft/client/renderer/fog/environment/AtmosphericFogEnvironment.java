// Stand-in for Minecraft's AtmosphericFogEnvironment, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.fog.environment;

/** The fog of open air: the camera is in no fluid. */
public class AtmosphericFogEnvironment extends FogEnvironment {
}
