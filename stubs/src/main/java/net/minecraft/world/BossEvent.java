// Stand-in for Minecraft's BossEvent, written from the mod's calls; not the game's code.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public abstract class BossEvent {
    private Component name;
    private float progress = 1.0F;

    protected BossEvent(Component name) {
        this.name = name;
    }

    public Component getName() {
        return name;
    }

    public void setName(Component name) {
        this.name = name;
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    /**
     * These three setters keep nothing here, while the game stores each flag for clients.
     */
    public BossEvent setDarkenScreen(boolean darkenScreen) {
        return this;
    }

    public BossEvent setPlayBossMusic(boolean playBossMusic) {
        return this;
    }

    public BossEvent setCreateWorldFog(boolean createWorldFog) {
        return this;
    }

    public enum BossBarColor {
        RED
    }

    public enum BossBarOverlay {
        PROGRESS
    }
}
