// Stand-in for Minecraft's TextureManager, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;

/** Loads a texture once from assets/<namespace>/<path> on the classpath; a missing or unreadable file is an error. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new HashMap<>();

    public AbstractTexture getTexture(Identifier id) {
        return textures.computeIfAbsent(id, TextureManager::load);
    }

    private static AbstractTexture load(Identifier id) {
        String path = "assets/" + id.getNamespace() + "/" + id.getPath();
        try (InputStream in = TextureManager.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                throw new IllegalStateException("Missing texture " + path);
            }
            BufferedImage image = ImageIO.read(in);
            if (image == null) {
                throw new IllegalStateException("Not an image: " + path);
            }
            return new AbstractTexture(id.toString(), image.getWidth(), image.getHeight());
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read texture " + path, e);
        }
    }
}
