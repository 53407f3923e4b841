package com.pellevik.seventhnight;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/** Starts the stand-in game the way the example does: the mod through the loader, a server, one operator. */
final class TestGame implements AutoCloseable {
    final MinecraftServer server;
    final ServerPlayer player;

    TestGame(Path worldFolder) {
        ModLoader.loadMods(Dist.CLIENT);
        server = new MinecraftServer(worldFolder);
        server.start();
        player = join("Player", 4);
    }

    ServerPlayer join(String name, int permissionLevel) {
        ServerPlayer joined = new ServerPlayer(server, server.overworld(), name, permissionLevel);
        server.getPlayerList().placeNewPlayer(joined);
        return joined;
    }

    /** Runs a command as the player and returns what its client showed. */
    List<String> command(String line) {
        return command(player, line);
    }

    List<String> command(ServerPlayer source, String line) {
        int before = source.connection.shown().size();
        server.getCommands().performPrefixedCommand(source.createCommandSourceStack(), line);
        return List.copyOf(source.connection.shown().subList(before, source.connection.shown().size()));
    }

    /** Runs server ticks, each with a client frame, and returns what the player's client showed. */
    List<String> ticks(int count) {
        int before = player.connection.shown().size();
        server.runTicks(count);
        return List.copyOf(player.connection.shown().subList(before, player.connection.shown().size()));
    }

    /** The overworld's mobs whose persistent data holds the tag, of the given type (any type when null). */
    List<Mob> tagged(String tag, EntityType<?> type) {
        List<Mob> found = new ArrayList<>();
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob && mob.getPersistentData().getBooleanOr(tag, false)
                    && (type == null || mob.getType() == type)) {
                found.add(mob);
            }
        }
        return found;
    }

    /** How many of the shown lines are exactly this line. */
    static long count(List<String> lines, String line) {
        return lines.stream().filter(line::equals).count();
    }

    /** The number after the label in a line of debug output. */
    static int number(String line, String label) {
        Matcher matcher = Pattern.compile(label + " (\\d+)").matcher(line);
        assertTrue(matcher.find(), line);
        return Integer.parseInt(matcher.group(1));
    }

    @Override
    public void close() {
        server.stop();
    }
}
