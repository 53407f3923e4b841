// Stand-in for Minecraft's Biomes, written from the mod's calls; not the game's code.
package net.minecraft.world.level.biome;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BiomeTags;

public final class Biomes {
    /**
     * Minecraft's Biomes holds ResourceKey constants; this stub gives ready holders with fixed
     * tags.
     */
    public static final Holder<Biome> PLAINS = new Holder.Reference<>(Identifier.withDefaultNamespace("plains"), new Biome(), Set.of());
    public static final Holder<Biome> OCEAN = new Holder.Reference<>(Identifier.withDefaultNamespace("ocean"), new Biome(), Set.of(BiomeTags.IS_OCEAN));
    public static final Holder<Biome> DEEP_OCEAN = new Holder.Reference<>(Identifier.withDefaultNamespace("deep_ocean"), new Biome(),
            Set.of(BiomeTags.IS_OCEAN, BiomeTags.IS_DEEP_OCEAN));

    private Biomes() {
    }
}
