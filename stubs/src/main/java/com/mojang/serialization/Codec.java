// Stand-in for Mojang's Codec, written from the mod's calls; not the library's code.
// A codec here is a pair of functions between a value and the CompoundTag it is saved as.
package com.mojang.serialization;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;

public interface Codec<A> {
    A decode(CompoundTag tag);

    CompoundTag encode(A value);

    static <A> Codec<A> of(Function<CompoundTag, A> decoder, Function<A, CompoundTag> encoder) {
        return new Codec<>() {
            @Override
            public A decode(CompoundTag tag) {
                return decoder.apply(tag);
            }

            @Override
            public CompoundTag encode(A value) {
                return encoder.apply(value);
            }
        };
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return of(tag -> to.apply(decode(tag)), value -> encode(from.apply(value)));
    }
}
