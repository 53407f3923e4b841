// Stand-in for Minecraft's PathNavigation, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Entity;

/** Records where the mob was sent; no path is simulated. */
public class PathNavigation {
    private Entity target;

    public boolean moveTo(Entity target, double speed) {
        this.target = target;
        return true;
    }

    public void stop() {
        target = null;
    }

    public Entity target() {
        return target;
    }
}
