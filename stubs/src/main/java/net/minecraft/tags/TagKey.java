// Stand-in for Minecraft's TagKey, written from the mod's calls; not the game's code.
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

public record TagKey<T>(Identifier location) {
}
