package com.pellevik.seventhnight;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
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

    @Override
    public void close() {
        server.stop();
    }
}
