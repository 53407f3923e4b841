// Stand-in for Minecraft's Block, written from the mod's calls; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

public class Block {
    private final String id;
    private final BlockState defaultState;

    public Block(String id, boolean solid, FluidState fluid) {
        this.id = id;
        this.defaultState = new BlockState(this, solid, fluid);
    }

    public BlockState defaultBlockState() {
        return defaultState;
    }

    @Override
    public String toString() {
        return "minecraft:" + id;
    }
}
