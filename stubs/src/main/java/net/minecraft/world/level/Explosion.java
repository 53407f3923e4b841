// Stand-in for Minecraft's Explosion, written from the mod's calls; not the game's code.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public interface Explosion {
    Entity getDirectSourceEntity();

    LivingEntity getIndirectSourceEntity();
}
