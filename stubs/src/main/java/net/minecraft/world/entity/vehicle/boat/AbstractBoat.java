// Stand-in for Minecraft's AbstractBoat, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.vehicle.boat;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A boat moves each tick by its own delta movement and carries the players riding it. */
public class AbstractBoat extends Entity {
    public AbstractBoat(EntityType<? extends AbstractBoat> type, Level level) {
        super(type, level);
    }

    public void moveByDeltaMovement() {
        Vec3 motion = getDeltaMovement();
        setPos(getX() + motion.x, getY() + motion.y, getZ() + motion.z);
        if (level() instanceof ServerLevel level) {
            for (Entity rider : level.players()) {
                if (rider.getVehicle() == this) {
                    rider.setPos(getX(), getY(), getZ());
                }
            }
        }
    }
}
