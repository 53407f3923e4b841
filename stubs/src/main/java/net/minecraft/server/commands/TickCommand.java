// Stand-in for Minecraft's tick command (only `tick step <count>`), written for the host; not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class TickCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("tick")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("step")
                .then(Commands.argument("count", IntegerArgumentType.integer(1, 100000))
                    .executes(context -> {
                        int count = IntegerArgumentType.getInteger(context, "count");
                        CommandSourceStack source = context.getSource();
                        // Runs every tick at once inside the command, whereas the game's tick step
                        // only schedules steps, and only while the game is frozen.
                        source.getServer().runTicks(count);
                        source.sendSuccess(() -> Component.literal("Stepped " + count + " ticks"), false);
                        return Command.SINGLE_SUCCESS;
                    }))));
    }
}
