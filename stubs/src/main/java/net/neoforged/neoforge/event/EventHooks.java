// Stand-in for NeoForge's EventHooks, written from the mod's calls; not the loader's code.
package net.neoforged.neoforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;

public final class EventHooks {
    private EventHooks() {
    }

    /**
     * Posts no FinalizeSpawnEvent, unlike NeoForge, so listeners cannot alter or cancel it here.
     */
    public static SpawnGroupData finalizeMobSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
            EntitySpawnReason reason, SpawnGroupData spawnData) {
        return mob.finalizeSpawn(level, difficulty, reason, spawnData);
    }

    public static boolean checkSpawnPosition(Mob mob, ServerLevelAccessor level, EntitySpawnReason reason) {
        return mob.checkSpawnRules(level, reason);
    }

    /**
     * Ignores level; NeoForge starts canGrief from the mobGriefing game rule.
     */
    public static boolean canEntityGrief(Level level, Entity entity) {
        return NeoForge.EVENT_BUS.post(new EntityMobGriefingEvent(entity)).canGrief();
    }

    public static boolean onEntityDestroyBlock(LivingEntity entity) {
        return !NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity)).isCanceled();
    }
}
