// Stand-in for Minecraft's AtlasManager, written from the mod's calls; not the game's code.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;

/** Holds the celestials atlas: 64x32 pixels, the sun in the left half and the moon in the right. */
public class AtlasManager {
    private final Map<Identifier, TextureAtlas> atlases = new HashMap<>();

    public AtlasManager() {
        TextureAtlas celestials = new TextureAtlas(AtlasIds.CELESTIALS, 64, 32);
        celestials.addSprite(Identifier.withDefaultNamespace("sun"), 0, 0, 32, 32);
        celestials.addSprite(Identifier.withDefaultNamespace("moon"), 32, 0, 32, 32);
        atlases.put(AtlasIds.CELESTIALS, celestials);
    }

    public TextureAtlas getAtlasOrThrow(Identifier id) {
        TextureAtlas atlas = atlases.get(id);
        if (atlas == null) {
            throw new IllegalArgumentException("No atlas " + id);
        }
        return atlas;
    }
}
