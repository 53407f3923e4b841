// Stand-in for Minecraft's EnderDragonPhaseManager, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.boss.enderdragon.phases;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private final Map<EnderDragonPhase<?>, Object> instances = new HashMap<>();

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
    }

    public void setPhase(EnderDragonPhase<?> phase) {
        // A fresh instance is built and no current phase is kept, whereas the game reuses one
        // instance per phase and begins it.
        instances.put(phase, phase.createInstance(dragon));
    }

    @SuppressWarnings("unchecked")
    public <T> T getPhase(EnderDragonPhase<T> phase) {
        return (T) instances.computeIfAbsent(phase, key -> phase.createInstance(dragon));
    }
}
