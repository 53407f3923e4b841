package com.pellevik.seventhnight.example;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

/**
 * The host's part of starting the game on the stand-in: load the mod, start the integrated server on a world
 * folder, let one operator join the overworld, run each line of standard input as that player's command and
 * print the last client frame after it, then stop and save.
 */
public final class SeventhNightExample {
    private SeventhNightExample() {
    }

    public static void main(String[] args) throws IOException {
        // The game logs at info level, whatever level the launching tool left for the simple logger.
        System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "info");
        ModLoader.loadMods(Dist.CLIENT);
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run/world"));
        server.start();
        ServerPlayer player = new ServerPlayer(server, server.overworld(), "Player", 4);
        server.getPlayerList().placeNewPlayer(player);
        Minecraft.getInstance().renderFrame();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            if (!line.isBlank()) {
                server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), line.strip());
                System.out.println(Minecraft.getInstance().lastFrame().screenLine());
            }
        }
        server.stop();
    }
}
