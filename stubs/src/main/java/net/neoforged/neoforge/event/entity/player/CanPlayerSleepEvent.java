// Stand-in for NeoForge's CanPlayerSleepEvent, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class CanPlayerSleepEvent extends PlayerEvent {
    private final ServerPlayer player;
    private Player.BedSleepingProblem problem;

    /**
     * Keeps no separate vanilla problem or bed position; NeoForge's event offers both.
     */
    public CanPlayerSleepEvent(ServerPlayer player, Player.BedSleepingProblem vanillaProblem) {
        super(player);
        this.player = player;
        this.problem = vanillaProblem;
    }

    public Level getLevel() {
        return player.level();
    }

    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
