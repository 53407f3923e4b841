// Stand-in for Minecraft's CompoundTag, written from the mod's calls; not the game's code.
// A typed map, written to a file as text: one "<type> <key> <value>" line per entry.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.serialization.Codec;

public final class CompoundTag {
    public static final Codec<CompoundTag> CODEC = Codec.of(tag -> tag, tag -> tag);
    private final Map<String, Object> values = new LinkedHashMap<>();

    public boolean getBooleanOr(String key, boolean def) {
        return values.get(key) instanceof Boolean value ? value : def;
    }

    /**
     * Only a stored Integer is returned; a long or boolean under the key gives def here, whereas
     * the game's CompoundTag converts any numeric tag.
     */
    public int getIntOr(String key, int def) {
        return values.get(key) instanceof Integer value ? value : def;
    }

    public long getLongOr(String key, long def) {
        return values.get(key) instanceof Long value ? value : def;
    }

    public String getStringOr(String key, String def) {
        return values.get(key) instanceof String value ? value : def;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    /**
     * Writes this stub's own text lines, whereas the game stores compound tags as binary NBT.
     */
    public String toText() {
        StringBuilder text = new StringBuilder();
        values.forEach((key, value) -> text.append(switch (value) {
            case Boolean b -> "b";
            case Integer i -> "i";
            case Long l -> "l";
            default -> "s";
        }).append(' ').append(key).append(' ').append(value).append('\n'));
        return text.toString();
    }

    public static CompoundTag fromText(String text) {
        CompoundTag tag = new CompoundTag();
        for (String line : text.split("\n")) {
            String[] parts = line.split(" ", 3);
            if (parts.length < 3) {
                continue;
            }
            switch (parts[0]) {
                case "b" -> tag.putBoolean(parts[1], Boolean.parseBoolean(parts[2]));
                case "i" -> tag.putInt(parts[1], Integer.parseInt(parts[2]));
                case "l" -> tag.putLong(parts[1], Long.parseLong(parts[2]));
                default -> tag.putString(parts[1], parts[2]);
            }
        }
        return tag;
    }
}
