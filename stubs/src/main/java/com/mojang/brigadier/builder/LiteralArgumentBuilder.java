// Stand-in for Brigadier's LiteralArgumentBuilder, written from the mod's calls; not the library's code.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.tree.LiteralCommandNode;

public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    public LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public LiteralCommandNode<S> build() {
        // Unlike Brigadier, the node gets no redirect, modifier or fork here.
        return addChildren(new LiteralCommandNode<>(literal, getRequirement(), getCommand()));
    }
}
