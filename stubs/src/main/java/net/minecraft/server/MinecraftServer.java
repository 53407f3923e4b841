// Stand-in for Minecraft's MinecraftServer, written from the mod's calls; not the game's code.
// The integrated server on a world folder: three levels, the player list, commands, saved data and the
// overworld clock (kept in level.dat as text).
package net.minecraft.server;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.Commands;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.clock.ServerClockManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.timeline.Timeline;
import net.minecraft.world.timeline.Timelines;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Advances only when tickServer or runTicks is called, with no server thread of its own, unlike
 * the game's server.
 */
public class MinecraftServer {
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private final Commands commands = new Commands();
    private final SavedDataStorage dataStorage;
    private final ServerClockManager clockManager = new ServerClockManager();
    private final RegistryAccess.Frozen registryAccess;
    private int tickCount;

    public MinecraftServer(Path worldFolder) {
        this.worldFolder = worldFolder;
        long seed = 0L;
        for (ResourceKey<Level> key : new ResourceKey[] {Level.OVERWORLD, Level.NETHER, Level.END}) {
            // Each level gets its own seed (0, 1, 2), whereas the game gives all dimensions the
            // world's single seed.
            levels.put(key, new ServerLevel(this, key, seed++));
        }
        this.dataStorage = new SavedDataStorage(worldFolder.resolve("data"));
        MappedRegistry<Timeline> timelines = new MappedRegistry<>();
        timelines.register(Timelines.OVERWORLD_DAY.identifier(), new Timeline(24_000L));
        Map<ResourceKey<?>, Registry<?>> registries = Map.of(Registries.TIMELINE, timelines);
        this.registryAccess = () -> registries;
        try {
            Path levelFile = worldFolder.resolve("level.dat");
            if (Files.exists(levelFile)) {
                // level.dat is read as the text line "time <ticks>", whereas the game stores it as
                // compressed NBT.
                clockManager.setTotalTicks(Long.parseLong(Files.readString(levelFile).strip().split(" ")[1]));
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
    }

    public void start() {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(this));
    }

    public void tickServer() {
        tickCount++;
        clockManager.tick();
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
        // Only the Post event is posted; the game also posts ServerTickEvent.Pre before each tick.
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(this));
    }

    /** Runs server ticks, each followed by one client frame. */
    public void runTicks(int count) {
        for (int tick = 0; tick < count; tick++) {
            tickServer();
            Minecraft.getInstance().renderFrame();
        }
    }

    /** Saves the world's data, then announces the stop. */
    public void stop() {
        dataStorage.saveAll();
        try {
            Files.createDirectories(worldFolder);
            Files.writeString(worldFolder.resolve("level.dat"), "time " + clockManager.getTotalTicks() + "\n");
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        Minecraft.getInstance().setPlayer(null);
    }

    public int getTickCount() {
        return tickCount;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Collection<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public SavedDataStorage getDataStorage() {
        return dataStorage;
    }

    public RegistryAccess.Frozen registryAccess() {
        return registryAccess;
    }

    public ServerClockManager clockManager() {
        return clockManager;
    }

    public Commands getCommands() {
        return commands;
    }
}
