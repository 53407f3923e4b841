// Stand-in for Minecraft's TamableAnimal, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class TamableAnimal extends Mob {
    public TamableAnimal(EntityType<? extends TamableAnimal> type, Level level) {
        super(type, level);
    }

    /** Nothing on the stand-in tames an animal. */
    public boolean isTame() {
        return false;
    }
}
