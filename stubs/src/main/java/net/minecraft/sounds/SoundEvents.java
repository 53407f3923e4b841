// Stand-in for Minecraft's SoundEvents, written from the mod's calls; not the game's code.
package net.minecraft.sounds;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    public static final Holder.Reference<SoundEvent> RAID_HORN = new Holder.Reference<>(
            Identifier.withDefaultNamespace("event.raid.horn"), new SoundEvent(Identifier.withDefaultNamespace("event.raid.horn")), Set.of());
    public static final SoundEvent WITHER_SPAWN = new SoundEvent(Identifier.withDefaultNamespace("entity.wither.spawn"));

    private SoundEvents() {
    }
}
