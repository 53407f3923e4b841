// Stand-in for Minecraft's Language, written from the mod's calls; not the game's code.
// The en_us table: every assets/<namespace>/lang/en_us.json on the classpath of a loaded namespace.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final Language INSTANCE = new Language();
    private final Map<String, String> table = new HashMap<>();

    private Language() {
        loadNamespace("minecraft");
    }

    public static Language getInstance() {
        return INSTANCE;
    }

    public synchronized void loadNamespace(String namespace) {
        try {
            // Reads only en_us files from the classpath, whereas the game loads the chosen
            // language through its resource manager. A key repeated in a later file overwrites the
            // earlier value.
            Enumeration<URL> files = Language.class.getClassLoader().getResources("assets/" + namespace + "/lang/en_us.json");
            while (files.hasMoreElements()) {
                try (Reader reader = new InputStreamReader(files.nextElement().openStream(), StandardCharsets.UTF_8)) {
                    JsonObject entries = JsonParser.parseReader(reader).getAsJsonObject();
                    entries.entrySet().forEach(entry -> table.put(entry.getKey(), entry.getValue().getAsString()));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public synchronized String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }
}
