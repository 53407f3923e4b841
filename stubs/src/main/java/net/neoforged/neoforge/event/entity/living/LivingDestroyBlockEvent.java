// Stand-in for NeoForge's LivingDestroyBlockEvent, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public class LivingDestroyBlockEvent extends LivingEvent implements ICancellableEvent {
    public LivingDestroyBlockEvent(LivingEntity entity) {
        super(entity);
    }
}
