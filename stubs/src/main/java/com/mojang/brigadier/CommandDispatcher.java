// Stand-in for Brigadier's CommandDispatcher, written from the mod's calls; not the library's code.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", source -> true, null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    // Splits the input on single spaces and walks the tree from the root; the last node's command runs.
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        CommandNode<S> node = root;
        for (String token : input.split(" ", -1)) {
            node = child(node, token, context);
            if (node == null) {
                throw unknown();
            }
        }
        if (node.getCommand() == null) {
            throw unknown();
        }
        // Runs the final node's command once and returns its result. The game's dispatcher also
        // follows redirects and forks, which this stub does not.
        return node.getCommand().run(context);
    }

    private CommandNode<S> child(CommandNode<S> node, String token, CommandContext<S> context)
            throws CommandSyntaxException {
        S source = context.getSource();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> && child.canUse(source) && child.getName().equals(token)) {
                return child;
            }
        }
        CommandSyntaxException error = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                try {
                    // The first argument node that parses wins here, whereas Brigadier parses
                    // every matching branch and keeps the best one.
                    context.putArgument(argument.getName(), argument.getType().parse(token));
                    return child;
                } catch (CommandSyntaxException e) {
                    if (error == null) {
                        error = e;
                    }
                }
            }
        }
        if (error != null) {
            throw error;
        }
        return null;
    }

    private static CommandSyntaxException unknown() {
        return new CommandSyntaxException("Unknown or incomplete command, see below for error");
    }
}
