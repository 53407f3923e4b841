// Stand-in for NeoForge's EntityMobGriefingEvent, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.event.entity;

import net.minecraft.world.entity.Entity;

public class EntityMobGriefingEvent extends EntityEvent {
    private boolean canGrief = true;

    public EntityMobGriefingEvent(Entity entity) {
        super(entity);
    }

    public boolean canGrief() {
        return canGrief;
    }

    public void setCanGrief(boolean canGrief) {
        this.canGrief = canGrief;
    }
}
