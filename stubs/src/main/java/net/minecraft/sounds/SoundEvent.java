// Stand-in for Minecraft's SoundEvent, written from the mod's calls; not the game's code.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

public record SoundEvent(Identifier location) {
}
