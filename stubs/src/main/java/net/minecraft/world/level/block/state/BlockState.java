// Stand-in for Minecraft's BlockState, written from the mod's calls; not the game's code.
package net.minecraft.world.level.block.state;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block block;
    private final boolean solid;
    private final FluidState fluid;

    public BlockState(Block block, boolean solid, FluidState fluid) {
        this.block = block;
        this.solid = solid;
        this.fluid = fluid;
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    /**
     * Ignores level and pos and gives only a full cube or empty; Minecraft returns the block's
     * actual shape.
     */
    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return solid ? VoxelShape.BLOCK : VoxelShape.EMPTY;
    }

    public boolean isSolid() {
        return solid;
    }

    public FluidState getFluidState() {
        return fluid;
    }
}
