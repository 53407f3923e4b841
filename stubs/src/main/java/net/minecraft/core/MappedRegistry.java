// Stand-in for Minecraft's MappedRegistry, written from the mod's calls; not the game's code.
package net.minecraft.core;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public class MappedRegistry<T> implements Registry<T> {
    private final Map<Identifier, T> byId = new HashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    /**
     * A duplicate id replaces the earlier entry here, whereas the game's registry throws when a
     * key is added twice.
     */
    public <V extends T> V register(Identifier id, V value) {
        byId.put(id, value);
        byValue.put(value, id);
        return value;
    }

    @Override
    public Identifier getKey(T value) {
        return byValue.get(value);
    }

    @Override
    public T getValueOrThrow(ResourceKey<T> key) {
        T value = byId.get(key.identifier());
        if (value == null) {
            throw new IllegalStateException("Missing registry entry " + key.identifier());
        }
        return value;
    }
}
