// Stand-in for Minecraft's Blocks, written from the mod's calls; not the game's code.
package net.minecraft.world.level.block;

import net.minecraft.world.level.material.FluidState;

/**
 * Each block here has a single state; in Minecraft many blocks have several.
 */
public final class Blocks {
    public static final Block AIR = new Block("air", false, FluidState.EMPTY);
    public static final Block STONE = new Block("stone", true, FluidState.EMPTY);
    public static final Block WATER = new Block("water", false, FluidState.WATER);
    public static final Block BUBBLE_COLUMN = new Block("bubble_column", false, FluidState.WATER);
    public static final Block NETHER_PORTAL = new Block("nether_portal", false, FluidState.EMPTY);
    public static final Block END_PORTAL = new Block("end_portal", false, FluidState.EMPTY);

    private Blocks() {
    }
}
