// Stand-in for Minecraft's Holder, written from the mod's calls; not the game's code.
package net.minecraft.core;

import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

public interface Holder<T> {
    T value();

    boolean is(TagKey<T> tag);

    class Reference<T> implements Holder<T> {
        private final Identifier id;
        private final T value;
        private final Set<TagKey<T>> tags;

        /**
         * Tags are fixed when the holder is built here; the game's Reference has its tags bound
         * later.
         */
        public Reference(Identifier id, T value, Set<TagKey<T>> tags) {
            this.id = id;
            this.value = value;
            this.tags = tags;
        }

        public Identifier id() {
            return id;
        }

        @Override
        public T value() {
            return value;
        }

        @Override
        public boolean is(TagKey<T> tag) {
            return tags.contains(tag);
        }
    }
}
