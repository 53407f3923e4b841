// Stand-in for Minecraft's ClientLevel, written from the mod's calls; not the game's code.
package net.minecraft.client.multiplayer;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The client's view of a level; in single player it reads the integrated server's level. */
public class ClientLevel extends Level {
    private final ServerLevel source;

    public ClientLevel(ServerLevel source) {
        this.source = source;
    }

    @Override
    public ResourceKey<Level> dimension() {
        return source.dimension();
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return source.getBlockState(pos);
    }

    @Override
    public boolean hasChunkAt(BlockPos pos) {
        return source.hasChunkAt(pos);
    }

    @Override
    public long getDayTime() {
        return source.getDayTime();
    }

    @Override
    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }
}
