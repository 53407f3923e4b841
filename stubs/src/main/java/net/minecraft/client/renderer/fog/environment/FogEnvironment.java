// Stand-in for Minecraft's FogEnvironment, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.fog.environment;

public abstract class FogEnvironment {
}
