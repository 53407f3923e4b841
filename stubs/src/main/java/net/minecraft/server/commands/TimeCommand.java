// Stand-in for Minecraft's time command (only `time set <ticks>`), written for the host; not the game's code.
package net.minecraft.server.commands;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

/**
 * Registers only `time set <ticks>`, unlike Minecraft's time command, which also offers add, query
 * and named times such as day.
 */
public class TimeCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.literal("time")
            .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
            .then(Commands.literal("set")
                .then(Commands.argument("time", IntegerArgumentType.integer(0, Integer.MAX_VALUE))
                    .executes(context -> {
                        int ticks = IntegerArgumentType.getInteger(context, "time");
                        CommandSourceStack source = context.getSource();
                        source.getServer().clockManager().setTotalTicks(ticks);
                        source.sendSuccess(() -> Component.literal("Set the time to " + ticks), false);
                        return Command.SINGLE_SUCCESS;
                    }))));
    }
}
