// Stand-in for Minecraft's TextureAtlas, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

public class TextureAtlas extends AbstractTexture {
    private final Map<Identifier, TextureAtlasSprite> sprites = new HashMap<>();

    public TextureAtlas(Identifier id, int width, int height) {
        super(id.toString(), width, height);
    }

    /** Places a sprite at the pixel region (x, y, w, h). */
    public void addSprite(Identifier name, int x, int y, int w, int h) {
        sprites.put(name, new TextureAtlasSprite(
                (float) x / width(), (float) y / height(), (float) (x + w) / width(), (float) (y + h) / height()));
    }

    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null) {
            throw new IllegalArgumentException("No sprite " + name + " in atlas " + getTextureView().label());
        }
        return sprite;
    }
}
