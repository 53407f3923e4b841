// Stand-in for Minecraft's RegistryAccess, written from the mod's calls; not the game's code.
package net.minecraft.core;

import java.util.Map;

import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    Map<ResourceKey<?>, Registry<?>> registries();

    @SuppressWarnings("unchecked")
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> key) {
        Registry<?> registry = registries().get(key);
        if (registry == null) {
            throw new IllegalStateException("Missing registry " + key);
        }
        return (Registry<E>) registry;
    }

    interface Frozen extends RegistryAccess {
    }
}
