// Stand-in for Minecraft's ServerLevel, written from the mod's calls; not the game's code.
// The world is flat and fixed along +x: land below x 200 (ground to y 63), ocean to x 400 (water y 40-62),
// deep ocean beyond (water y 30-62). Blocks set with setBlock override the terrain.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public class ServerLevel extends Level implements ServerLevelAccessor {
    public static final int OCEAN_START_X = 200;
    public static final int DEEP_OCEAN_START_X = 400;
    private final MinecraftServer server;
    private final ResourceKey<Level> dimension;
    private final RandomSource random;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);
    private final Map<BlockPos, BlockState> placedBlocks = new HashMap<>();
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();
    private final List<ServerPlayer> players = new ArrayList<>();
    private int highestPlacedY = Level.MIN_Y;
    private int droppedExperience;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed) {
        this.server = server;
        this.dimension = dimension;
        this.random = RandomSource.create(seed);
    }

    public MinecraftServer getServer() {
        return server;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public long getDayTime() {
        return server.clockManager().getTotalTicks();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        BlockState placed = placedBlocks.get(pos);
        if (placed != null) {
            return placed;
        }
        int y = pos.getY();
        int x = pos.getX();
        int groundTop = x < OCEAN_START_X ? 63 : x < DEEP_OCEAN_START_X ? 39 : 29;
        Block block = y < Level.MIN_Y || y > groundTop && y > 62 ? Blocks.AIR : y <= groundTop ? Blocks.STONE : Blocks.WATER;
        return block.defaultBlockState();
    }

    public void setBlock(BlockPos pos, BlockState state) {
        placedBlocks.put(pos, state);
        highestPlacedY = Math.max(highestPlacedY, pos.getY());
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return pos.getX() < OCEAN_START_X ? Biomes.PLAINS : pos.getX() < DEEP_OCEAN_START_X ? Biomes.OCEAN : Biomes.DEEP_OCEAN;
    }

    public int getMinY() {
        return Level.MIN_Y;
    }

    public int getMaxY() {
        return Level.MAX_Y;
    }

    public int getSeaLevel() {
        return 63;
    }

    public int getHeight(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored: any solid block or fluid counts as the surface, while the
        // game's types differ, for example the ocean floor type skips water.
        for (int y = Math.max(63, highestPlacedY); y >= Level.MIN_Y; y--) {
            BlockState state = getBlockState(new BlockPos(x, y, z));
            if (state.isSolid() || !state.getFluidState().isEmpty()) {
                return y + 1;
            }
        }
        return Level.MIN_Y;
    }

    public boolean canSeeSkyFromBelowWater(BlockPos pos) {
        return clearAbove(pos, true);
    }

    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return chunkSource.hasChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean noCollision(Entity entity) {
        // Only solid blocks are checked here; the game also tests other entities and the world
        // border.
        AABB box = entity.getBoundingBox();
        for (BlockPos pos : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7D, box.maxY - 1.0E-7D, box.maxZ - 1.0E-7D))) {
            if (getBlockState(pos).isSolid()) {
                return false;
            }
        }
        return true;
    }

    public RandomSource getRandom() {
        return random;
    }

    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        // Always a new default instance here; the game derives local difficulty from the world
        // difficulty, day time and chunk inhabited time.
        return new DifficultyInstance();
    }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        entity.setLevel(this);
        entities.put(entity.getUUID(), entity);
        return true;
    }

    /** A player joining this level: posted like any entity, then listed among the players. */
    public void addPlayer(ServerPlayer player) {
        player.setLevel(this);
        entities.put(player.getUUID(), player);
        players.add(player);
        NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity.getUUID());
        players.remove(entity);
    }

    public Iterable<Entity> getAllEntities() {
        return List.copyOf(entities.values());
    }

    public List<ServerPlayer> players() {
        return players;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> found = new ArrayList<>();
        for (Entity entity : entities.values()) {
            if (type.isInstance(entity) && !entity.isRemoved() && entity.getBoundingBox().intersects(box)
                    && filter.test(type.cast(entity))) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    public Entity getEntityInAnyDimension(UUID id) {
        for (ServerLevel level : server.getAllLevels()) {
            Entity entity = level.entities.get(id);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        // Every player of this level but the excluded one gets the sound here, at any distance;
        // the game sends it only to players within a range that grows with volume.
        for (ServerPlayer player : players) {
            if (player != except) {
                player.connection.show("[sound] " + sound.location());
            }
        }
    }

    public void dropExperience(int amount) {
        droppedExperience += amount;
    }

    public int droppedExperience() {
        return droppedExperience;
    }

    /** One tick of the level: boats move by their own delta movement, carrying their riders. */
    public void tick() {
        // Only boats and player portals are ticked here; the game ticks every entity, weather and
        // time.
        for (Entity entity : getAllEntities()) {
            if (entity instanceof AbstractBoat boat && !boat.isRemoved()) {
                boat.moveByDeltaMovement();
            }
        }
        for (ServerPlayer player : List.copyOf(players)) {
            player.tickPortal();
        }
    }
}
