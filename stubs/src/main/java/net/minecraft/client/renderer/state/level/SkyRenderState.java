// Stand-in for Minecraft's SkyRenderState, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.state.level;

public class SkyRenderState {
    public int skyColor;
    public float sunAngle;
    public float moonAngle;
    public float starAngle;
    public float starBrightness;
    public float rainBrightness;
    public int sunriseAndSunsetColor;
    public boolean shouldRenderDarkDisc;
}
