// Stand-in for Minecraft's ServerClockManager, written from the mod's calls; not the game's code.
package net.minecraft.world.clock;

public class ServerClockManager implements ClockManager {
    private long totalTicks;

    @Override
    public long getTotalTicks() {
        return totalTicks;
    }

    public void setTotalTicks(long totalTicks) {
        this.totalTicks = totalTicks;
    }

    public void tick() {
        totalTicks++;
    }
}
