// Stand-in for FML's mod loading, written from the design page; not the loader's code.
package net.neoforged.fml;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.locale.Language;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    private static final Map<String, Object> MODS = new LinkedHashMap<>();
    private static final Set<String> NAMESPACES = new HashSet<>();
    private static final Set<Class<?>> SUBSCRIBERS = new HashSet<>();

    private ModLoader() {
    }

    // Loads every mod whose META-INF/neoforge.mods.toml is on the classpath, for the given side: builds each
    // @Mod class whose dist includes the side, loads the mod's language file and registers its
    // @EventBusSubscriber classes on NeoForge.EVENT_BUS. A second call builds and registers nothing twice.
    // Returns the mod instances built so far, in load order.
    public static synchronized List<Object> loadMods(Dist side) {
        ClassLoader loader = ModLoader.class.getClassLoader();
        try {
            for (URL toml : Collections.list(loader.getResources(MODS_TOML))) {
                List<String> modIds = readModIds(toml);
                List<Class<?>> classes = classesBeside(toml, loader);
                for (Class<?> type : classes) {
                    Mod mod = type.getAnnotation(Mod.class);
                    if (mod != null && modIds.contains(mod.value()) && includes(mod.dist(), side)
                            && !MODS.containsKey(mod.value())) {
                        // Only a public no-argument constructor is used here; FML can also pass
                        // the mod bus, container or dist to the constructor.
                        MODS.put(mod.value(), type.getConstructor().newInstance());
                    }
                }
                for (String modId : modIds) {
                    if (NAMESPACES.add(modId)) {
                        Language.getInstance().loadNamespace(modId);
                    }
                }
                for (Class<?> type : classes) {
                    EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                    if (subscriber != null && includes(subscriber.value(), side)
                            && (modIds.contains(subscriber.modid()) || subscriber.modid().isEmpty())
                            && SUBSCRIBERS.add(type)) {
                        // Every subscriber goes on the game bus in this stub; NeoForge sends
                        // mod-bus events through the mod's own bus.
                        NeoForge.EVENT_BUS.register(type);
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not build a mod class", e);
        }
        return List.copyOf(MODS.values());
    }

    private static boolean includes(Dist[] dists, Dist side) {
        return Arrays.asList(dists).contains(side);
    }

    // Reads the modId="..." lines of the [[mods]] tables only.
    private static List<String> readModIds(URL toml) throws IOException {
        List<String> ids = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8))) {
            boolean inMods = false;
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                String text = line.strip();
                if (text.startsWith("[")) {
                    inMods = text.equals("[[mods]]");
                } else if (inMods && text.startsWith("modId")) {
                    int open = text.indexOf('"');
                    int close = text.indexOf('"', open + 1);
                    // Accepts only modId = "..." on one line; FML reads the file with a full TOML
                    // parser, so forms such as single-quoted strings work there.
                    if (open >= 0 && close > open && text.substring(5, open).strip().equals("=")) {
                        ids.add(text.substring(open + 1, close));
                    }
                }
            }
        }
        return ids;
    }

    // Every class in the classes folder or jar that holds the toml, loaded without being initialised.
    private static List<Class<?>> classesBeside(URL toml, ClassLoader loader) throws IOException {
        List<String> entries = new ArrayList<>();
        if (toml.getProtocol().equals("jar")) {
            JarURLConnection connection = (JarURLConnection) toml.openConnection();
            connection.setUseCaches(false);
            try (JarFile jar = connection.getJarFile()) {
                jar.stream().forEach(entry -> entries.add(entry.getName()));
            }
        } else {
            Path root;
            try {
                root = Path.of(toml.toURI()).getParent().getParent();
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            try (Stream<Path> files = Files.walk(root)) {
                files.filter(Files::isRegularFile)
                        .forEach(file -> entries.add(root.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/")));
            }
        }
        List<Class<?>> classes = new ArrayList<>();
        for (String entry : entries) {
            if (entry.endsWith(".class") && !entry.endsWith("module-info.class") && !entry.endsWith("package-info.class")) {
                String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
                try {
                    // Loads each class to read its annotations; FML scans class bytes instead.
                    classes.add(Class.forName(name, false, loader));
                } catch (ClassNotFoundException | LinkageError e) {
                    // A class that cannot be loaded here holds no annotation this loader can use.
                }
            }
        }
        return classes;
    }
}
