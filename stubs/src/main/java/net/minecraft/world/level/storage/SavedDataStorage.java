// Stand-in for Minecraft's SavedDataStorage, written from the mod's calls; not the game's code.
// Each saved-data type lives in data/<namespace>/<path>.dat under the world folder.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

public class SavedDataStorage {
    private final Path dataFolder;
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();

    public SavedDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> cached = cache.get(type.id());
        if (cached != null) {
            return (T) cached.data();
        }
        Path file = fileOf(type.id());
        T data;
        try {
            if (Files.exists(file)) {
                // This stub reads and writes the data as text; Minecraft stores saved data as
                // gzip-compressed binary NBT.
                data = type.codec().decode(CompoundTag.fromText(Files.readString(file)));
            } else {
                data = type.constructor().get();
                data.setDirty();
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        cache.put(type.id(), new Entry<>(type, data));
        return data;
    }

    public void saveAll() {
        for (Entry<?> entry : cache.values()) {
            entry.save(fileOf(entry.type().id()));
        }
    }

    private Path fileOf(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    private record Entry<T extends SavedData>(SavedDataType<T> type, T data) {
        void save(Path file) {
            if (!data.isDirty()) {
                return;
            }
            try {
                Files.createDirectories(file.getParent());
                Files.writeString(file, type.codec().encode(data).toText());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            data.setDirty(false);
        }
    }
}
