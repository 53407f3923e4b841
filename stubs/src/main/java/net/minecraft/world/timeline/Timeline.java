// Stand-in for Minecraft's Timeline, written from the mod's calls; not the game's code.
package net.minecraft.world.timeline;

import net.minecraft.world.clock.ClockManager;

public class Timeline {
    private final long period;

    public Timeline(long period) {
        this.period = period;
    }

    public int getPeriodCount(ClockManager clockManager) {
        return period <= 0L ? 0 : (int) Math.floorDiv(clockManager.getTotalTicks(), period);
    }

    public long getCurrentTicks(ClockManager clockManager) {
        return period <= 0L ? clockManager.getTotalTicks() : Math.floorMod(clockManager.getTotalTicks(), period);
    }
}
