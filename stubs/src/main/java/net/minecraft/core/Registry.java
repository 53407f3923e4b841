// Stand-in for Minecraft's Registry, written from the mod's calls; not the game's code.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public interface Registry<T> {
    Identifier getKey(T value);

    T getValueOrThrow(ResourceKey<T> key);
}
