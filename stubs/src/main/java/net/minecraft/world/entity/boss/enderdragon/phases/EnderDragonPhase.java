// Stand-in for Minecraft's EnderDragonPhase, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.function.Function;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhase<T> {
    /**
     * Only this phase exists here, while the game defines a full set, each with a numeric id.
     */
    public static final EnderDragonPhase<DragonChargePlayerPhase> CHARGING_PLAYER = new EnderDragonPhase<>("charging_player", DragonChargePlayerPhase::new);
    private final String name;
    private final Function<EnderDragon, T> factory;

    private EnderDragonPhase(String name, Function<EnderDragon, T> factory) {
        this.name = name;
        this.factory = factory;
    }

    public T createInstance(EnderDragon dragon) {
        return factory.apply(dragon);
    }

    @Override
    public String toString() {
        return name;
    }
}
