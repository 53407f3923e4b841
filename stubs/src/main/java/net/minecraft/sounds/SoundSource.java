// Stand-in for Minecraft's SoundSource, written from the mod's calls; not the game's code.
package net.minecraft.sounds;

public enum SoundSource {
    HOSTILE
}
