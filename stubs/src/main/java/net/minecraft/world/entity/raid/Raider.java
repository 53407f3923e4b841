// Stand-in for Minecraft's Raider, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.raid;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.level.Level;

public class Raider extends PatrollingMonster {
    private boolean canJoinRaid = true;

    public Raider(EntityType<? extends Raider> type, Level level) {
        super(type, level);
    }

    public void setCanJoinRaid(boolean canJoinRaid) {
        this.canJoinRaid = canJoinRaid;
    }

    public boolean canJoinRaid() {
        return canJoinRaid;
    }

    /**
     * This body is empty, as is setWave's, while the game's raider keeps its raid and wave.
     */
    public void setCurrentRaid(Raid raid) {
    }

    public void setWave(int wave) {
    }
}
