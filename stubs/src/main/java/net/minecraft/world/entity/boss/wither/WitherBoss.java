// Stand-in for Minecraft's WitherBoss, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    private int invulnerableTicks = 220;

    public WitherBoss(EntityType<? extends WitherBoss> type, Level level) {
        super(type, level);
    }

    public void setInvulnerableTicks(int ticks) {
        this.invulnerableTicks = ticks;
    }

    public int getInvulnerableTicks() {
        return invulnerableTicks;
    }
}
