// Stand-in for Minecraft's PatrollingMonster, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class PatrollingMonster extends Mob {
    public PatrollingMonster(EntityType<? extends PatrollingMonster> type, Level level) {
        super(type, level);
    }

    public void setPatrolLeader(boolean patrolLeader) {
    }
}
