// Stand-in for Minecraft's ServerChunkCache, written from the mod's calls; not the game's code.
package net.minecraft.server.level;

/** Chunks within VIEW_DISTANCE chunks of a player in the level are loaded; nothing is ever loaded on request. */
public class ServerChunkCache {
    public static final int VIEW_DISTANCE = 8;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        for (ServerPlayer player : level.players()) {
            int playerChunkX = (int) Math.floor(player.getX()) >> 4;
            int playerChunkZ = (int) Math.floor(player.getZ()) >> 4;
            if (Math.abs(playerChunkX - chunkX) <= VIEW_DISTANCE && Math.abs(playerChunkZ - chunkZ) <= VIEW_DISTANCE) {
                return true;
            }
        }
        return false;
    }
}
