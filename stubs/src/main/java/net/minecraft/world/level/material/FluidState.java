// Stand-in for Minecraft's FluidState, written from the mod's calls; not the game's code.
package net.minecraft.world.level.material;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public final class FluidState {
    public static final FluidState EMPTY = new FluidState(null);
    public static final FluidState WATER = new FluidState(FluidTags.WATER);
    private final TagKey<Fluid> tag;

    private FluidState(TagKey<Fluid> tag) {
        this.tag = tag;
    }

    public boolean is(TagKey<Fluid> other) {
        return tag != null && tag.equals(other);
    }

    public boolean isEmpty() {
        return tag == null;
    }
}
