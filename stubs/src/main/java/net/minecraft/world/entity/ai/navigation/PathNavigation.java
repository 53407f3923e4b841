// Stand-in for Minecraft's PathNavigation, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;

/** Records where the mob was sent and at what speed; no path is simulated. */
public class PathNavigation {
    private Entity target;
    private double speed;

    public boolean moveTo(Entity target, double speed) {
        this.target = target;
        this.speed = speed;
        return true;
    }

    public void stop() {
        target = null;
        speed = 0.0D;
    }

    public Entity target() {
        return target;
    }

    public double speed() {
        return speed;
    }
}
