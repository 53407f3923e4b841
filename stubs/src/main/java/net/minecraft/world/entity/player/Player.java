// Stand-in for Minecraft's Player, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.player;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /**
     * The game mode is kept on Player itself here; in the game, a server player's game mode
     * handler holds it.
     */
    private GameType gameMode = GameType.SURVIVAL;

    protected Player(EntityType<?> type, Level level) {
        super(type, level);
    }

    public boolean isCreative() {
        return gameMode == GameType.CREATIVE;
    }

    public boolean isSpectator() {
        return gameMode == GameType.SPECTATOR;
    }

    public void setGameMode(GameType gameMode) {
        this.gameMode = gameMode;
    }

    public record BedSleepingProblem(Component message) {
    }
}
