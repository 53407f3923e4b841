// Stand-in for Minecraft's Level, written from the mod's calls; not the game's code.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    /**
     * The height is fixed for every dimension here, whereas in the game each dimension type sets
     * its own.
     */
    public static final int MIN_Y = -64;
    public static final int MAX_Y = 319;

    public abstract ResourceKey<Level> dimension();

    public abstract BlockState getBlockState(BlockPos pos);

    public abstract boolean hasChunkAt(BlockPos pos);

    public abstract long getDayTime();

    public abstract void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch);

    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5D, pos.getY() + 0.5D, pos.getZ() + 0.5D, sound, source, volume, pitch);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean canSeeSky(BlockPos pos) {
        // This scans upward for anything but air, where the game uses sky light, so glass overhead
        // blocks the sky here.
        return clearAbove(pos, false);
    }

    protected boolean clearAbove(BlockPos pos, boolean waterIsClear) {
        for (int y = pos.getY() + 1; y <= MAX_Y; y++) {
            BlockState state = getBlockState(new BlockPos(pos.getX(), y, pos.getZ()));
            if (!state.is(Blocks.AIR) && !(waterIsClear && state.is(Blocks.WATER))) {
                return false;
            }
        }
        return true;
    }
}
