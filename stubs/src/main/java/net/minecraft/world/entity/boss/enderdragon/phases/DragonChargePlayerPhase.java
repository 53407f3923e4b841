// Stand-in for Minecraft's DragonChargePlayerPhase, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.phys.Vec3;

public class DragonChargePlayerPhase {
    private final EnderDragon dragon;
    private Vec3 target;

    public DragonChargePlayerPhase(EnderDragon dragon) {
        this.dragon = dragon;
    }

    public void setTarget(Vec3 target) {
        this.target = target;
    }

    public Vec3 getTarget() {
        return target;
    }

    public EnderDragon dragon() {
        return dragon;
    }
}
