// Stand-in for Minecraft's Camera, written from the mod's calls; not the game's code.
package net.minecraft.client;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.FogType;

/** A camera at an entity's eyes; the fluid in it is the one at the eye block of the given level. */
public class Camera {
    private final Entity entity;
    private final BlockPos blockPosition;
    private final FogType fluidInCamera;

    public Camera(Entity entity, Level level) {
        this.entity = entity;
        this.blockPosition = BlockPos.containing(entity.getEyePosition());
        FluidState fluid = level.getFluidState(blockPosition);
        if (fluid.is(FluidTags.WATER)) {
            this.fluidInCamera = FogType.WATER;
        } else if (fluid.is(FluidTags.LAVA)) {
            this.fluidInCamera = FogType.LAVA;
        } else {
            this.fluidInCamera = FogType.NONE;
        }
    }

    public Entity entity() {
        return entity;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }
}
