// Stand-in for Minecraft's BuiltInRegistries, written from the mod's calls; not the game's code.
package net.minecraft.core.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.world.entity.EntityType;

public final class BuiltInRegistries {
    public static final MappedRegistry<EntityType<?>> ENTITY_TYPE = new MappedRegistry<>();

    private BuiltInRegistries() {
    }
}
