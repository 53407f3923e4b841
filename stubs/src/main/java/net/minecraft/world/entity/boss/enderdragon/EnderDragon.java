// Stand-in for Minecraft's EnderDragon, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.end.EndDragonFight;

public class EnderDragon extends Mob {
    private final EnderDragonPhaseManager phaseManager = new EnderDragonPhaseManager(this);

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
    }

    /**
     * This body is empty, as is setFightOrigin's, so the fight and origin are dropped; the game's
     * dragon stores both.
     */
    public void setDragonFight(EndDragonFight fight) {
    }

    public void setFightOrigin(BlockPos origin) {
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }
}
