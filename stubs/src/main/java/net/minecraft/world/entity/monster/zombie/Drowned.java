// Stand-in for Minecraft's Drowned, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.monster.zombie;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Drowned extends Mob {
    public Drowned(EntityType<? extends Drowned> type, Level level) {
        super(type, level);
    }
}
