// Stand-in for Minecraft's ServerBossEvent, written from the mod's calls; not the game's code.
package net.minecraft.server.level;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

/** A bossbar; the players it is added to see it on their client while it is visible. */
public class ServerBossEvent extends BossEvent {
    private final Set<ServerPlayer> players = new LinkedHashSet<>();
    private boolean visible = true;

    public ServerBossEvent(UUID id, Component name, BossEvent.BossBarColor color, BossEvent.BossBarOverlay overlay) {
        super(name);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }

    public void addPlayer(ServerPlayer player) {
        players.add(player);
        player.connection.bossEvents().add(this);
    }

    public void removeAllPlayers() {
        for (ServerPlayer player : players) {
            player.connection.bossEvents().remove(this);
        }
        players.clear();
    }

    public Set<ServerPlayer> getPlayers() {
        return players;
    }
}
