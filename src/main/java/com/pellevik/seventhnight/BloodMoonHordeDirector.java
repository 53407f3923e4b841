/*
 * Runs a blood-moon horde event on the server. The tick and state callbacks keep one mutable
 * runtime per server in step with the phase, threat level and event key they are given. For each
 * wave it plans a mob composition and a set of fronts around a responsible overworld player, then
 * releases the mobs in timed batches, with a recovery queue for mobs that could not be placed.
 * Between waves it adds land pursuit groups, or drowned, guardian and phantom groups while the
 * player stays in water or a boat, all limited by caps on nearby mobs. Every spawned mob carries
 * persistent tags (owner, generation, event key, aquatic and nether flags) that periodic
 * reconciliation reads to buff, retarget or discard it, and a player's death raises their
 * generation so older horde members are dropped. At threat level 5 in the final siege the last
 * wave also spawns and keeps up a wither or ender dragon, and when the event ends the runtime is
 * removed and a delayed sweep clears that event's leftover special mobs.
 */
package com.pellevik.seventhnight;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonChargePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.monster.PatrollingMonster;
import net.minecraft.world.entity.monster.warden.Warden;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

final class BloodMoonHordeDirector {
    /**
     * Keys in each mob's persistent data, written by markAndProtect and spawnFinalBoss and read by
     * the reconciliation passes. They stay with the entity's saved data, so a mob spawned under an
     * earlier event is still recognized and can be judged by its event key and generation after a
     * reload.
     */
    private static final String BLOOD_MOON_SPAWN_MARK = "seventh_night:blood_moon_spawn";
    private static final String BLOOD_MOON_OWNER = "seventh_night:blood_moon_owner";
    private static final String BLOOD_MOON_GENERATION = "seventh_night:blood_moon_generation";
    private static final String BLOOD_MOON_ABANDONED = "seventh_night:blood_moon_abandoned";
    private static final String BLOOD_MOON_AQUATIC = "seventh_night:blood_moon_aquatic";
    private static final String BLOOD_MOON_NETHER_INVADER = "seventh_night:blood_moon_nether_invader";
    private static final String BLOOD_MOON_EVENT = "seventh_night:blood_moon_event";
    private static final String BLOOD_MOON_FINAL_BOSS = "seventh_night:blood_moon_final_boss";
    private static final String BLOOD_MOON_NO_REWARD = "seventh_night:blood_moon_no_reward";
    /**
     * Aquatic mode turns on once the player has 80 ticks of water or boat contact. The contact
     * counter is reset only after AQUATIC_EXIT_TICKS dry ticks in a row, so short trips out of the
     * water keep the ticks already counted.
     */
    private static final int AQUATIC_ACTIVATION_TICKS = 80;
    /**
     * Number of consecutive dry ticks that turns aquatic mode off and clears the contact counters.
     */
    private static final int AQUATIC_EXIT_TICKS = 60;
    /**
     * Cooldown between aquatic group attempts when there is no boat interception plan; boat plans
     * use the per-phase cooldowns below instead.
     */
    private static final int AQUATIC_CHECK_TICKS = 180;
    /**
     * Retry delay after an aquatic group spawns less than half its plan. The same value delays the
     * nether cleanup sweep after an event ends.
     */
    private static final int AQUATIC_RETRY_TICKS = 40;
    /**
     * Caps on successful aquatic groups per wave: three for swimmers and six while a boat
     * interception plan exists. Both are checked against aquaticGroupsThisWave, which
     * resetAquaticWave sets back to zero.
     */
    private static final int MAX_AQUATIC_GROUPS_PER_WAVE = 3;
    private static final int MAX_BOAT_INTERCEPTION_GROUPS_PER_WAVE = 6;
    /**
     * Boat interception cooldowns shorten as the phase advances: 120, 100, 80 and then 60 ticks.
     */
    private static final int BOAT_PHASE_ONE_COOLDOWN_TICKS = 120;
    private static final int BOAT_PHASE_TWO_COOLDOWN_TICKS = 100;
    private static final int BOAT_PHASE_THREE_COOLDOWN_TICKS = 80;
    private static final int BOAT_PHASE_FOUR_COOLDOWN_TICKS = 60;
    /**
     * Caps on marked phantoms and guardians counted within BOAT_SPECIAL_RADIUS of the player. They
     * limit how many new ones a boat group plans and are checked again at spawn time.
     */
    private static final int MAX_NEARBY_BOAT_PHANTOMS = 3;
    private static final int MAX_NEARBY_BOAT_GUARDIANS = 2;
    /**
     * The intercept distance ahead of the boat is the boat's speed times 60 ticks, clamped between
     * these two values. The upper value also caps the horizontal offset of every boat-sector
     * spawn.
     */
    private static final double MIN_BOAT_INTERCEPT_DISTANCE = 20.0D;
    private static final double MAX_BOAT_INTERCEPT_DISTANCE = 36.0D;
    /**
     * Boat-sector offsets shorter than this are rejected, so nothing spawns right next to the
     * boat.
     */
    private static final double MIN_BOAT_SPAWN_DISTANCE = 10.0D;
    /**
     * Marked aquatic mobs farther than this from a boating player, and not in their line of sight,
     * are discarded before a boat group is planned.
     */
    private static final double BOAT_CLEANUP_DISTANCE = 96.0D;
    /**
     * Non-boat aquatic groups are skipped while at least this many marked aquatic mobs are within
     * AQUATIC_NEARBY_RADIUS.
     */
    private static final int MIN_NEARBY_AQUATIC_MOBS = 4;
    private static final double AQUATIC_NEARBY_RADIUS = 32.0D;
    private static final double BOAT_SPECIAL_RADIUS = 64.0D;
    /**
     * No new trident drowned is planned while this many marked trident drowned are within
     * BOAT_SPECIAL_RADIUS.
     */
    private static final int MAX_NEARBY_AQUATIC_TRIDENTS = 2;

    /**
     * One runtime per server, keyed by identity. An entry is created when the event is active and
     * removed when it ends or discard is called.
     */
    private static final Map<MinecraftServer, DirectorRuntime> RUNTIMES = new IdentityHashMap<>();
    /**
     * Delayed sweeps waiting to run after an event ends. Each one holds the tick it becomes due
     * and the event key whose marked bosses and nether invaders it will discard.
     */
    private static final Map<MinecraftServer, PendingNetherCleanup> NETHER_CLEANUPS = new IdentityHashMap<>();

    private BloodMoonHordeDirector() {
    }

    /**
     * Handles a phase change: it runs the active-state setup, drops the current wave and rebases
     * phaseStartTick from the elapsed ticks. If the responsible player can be hunted right now, it
     * starts the next due wave at once instead of waiting for the next tick.
     */
    static void onPhaseChanged(
            MinecraftServer server,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threatLevel,
            BloodMoonSavedData data,
            long eventKey,
            int phaseElapsedTicks
    ) {
        onBloodMoonState(server, true, phase, threatLevel, data, eventKey, phaseElapsedTicks);

        // A null runtime here would mean onBloodMoonState did not create one; it creates one
        // whenever the phase is non-null, so this check only guards that case.
        DirectorRuntime runtime = RUNTIMES.get(server);
        if (runtime != null) {
            // The previous phase's wave is dropped without finishWave, so its statistics are not
            // copied into lastStats.
            runtime.activeWave = null;
            runtime.phaseStartTick = server.getTickCount() - phaseElapsedTicks;

            // The lifecycle check may itself create a replacement wave after respawn protection
            // ends. A new wave starts here only when it returns true.
            if (updatePlayerLifecycle(server, runtime)) {
                startNextDueWave(server, runtime, data, phaseElapsedTicks);
            }
        }
    }

    /**
     * Per-tick entry point. The order matters: sync the runtime, update the player lifecycle, run
     * periodic reconciliation, then spawn (batches first, then due waves, then pursuit), then the
     * bossbar and boss upkeep.
     */
    static void tick(
            MinecraftServer server,
            boolean active,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threatLevel,
            BloodMoonSavedData data,
            long eventKey,
            int phaseElapsedTicks
    ) {
        // A missing phase counts as inactive and goes through the end-of-event path, which also
        // runs any pending nether cleanup. tick therefore has to keep being called after the event
        // ends for that sweep to fire.
        if (!active || phase == null) {
            onBloodMoonState(server, false, null, threatLevel, data, eventKey, 0);
            return;
        }

        // Creates the runtime lazily, as onBloodMoonState does, so a tick that arrives first still
        // finds one. synchronize then applies any change of event, phase or threat.
        DirectorRuntime runtime = RUNTIMES.computeIfAbsent(
                server,
                key -> new DirectorRuntime(server, phase, threatLevel, eventKey, phaseElapsedTicks)
        );
        runtime.synchronize(server, phase, threatLevel, eventKey, phaseElapsedTicks);
        // Copied on every tick so automaticFinalBoss can choose the boss from the saved count of
        // completed natural blood moons.
        runtime.completedNaturalBloodMoons = data.completedNaturalBloodMoons();

        int tick = server.getTickCount();
        // Called every tick, even when nothing will spawn, because this is where death, respawn
        // and protection transitions are noticed.
        boolean canSpawnAndPursue = updatePlayerLifecycle(server, runtime);

        // Full scans of overworld mobs run only when the server tick count is a multiple of each
        // interval, which keeps their cost off most ticks.
        if (tick % BloodMoonBalance.COMBAT_RECONCILE_TICKS == 0) {
            reconcileLoaded(server, true);
        }
        if (tick % BloodMoonBalance.TARGET_RECONCILE_TICKS == 0) {
            reconcileTargets(server, runtime);
        }

        // Waves, pursuit and aquatic groups run only while the lifecycle says the responsible
        // player can be hunted.
        if (canSpawnAndPursue) {
            ServerPlayer responsible = server.getPlayerList().getPlayer(runtime.responsiblePlayer);
            updateAquaticMode(server, runtime, responsible);

            // The batch runs before the due-wave check, so a wave that finishes on this tick lets
            // the next due wave start on the same tick.
            if (runtime.activeWave != null && tick >= runtime.activeWave.nextBatchTick) {
                processWaveBatch(server, runtime);
            }
            if (runtime.activeWave == null) {
                startNextDueWave(server, runtime, data, phaseElapsedTicks);
            }
            // Aquatic pursuit replaces land pursuit. pursuitActive is cleared so the debug output
            // does not report both.
            if (runtime.aquaticModeActive) {
                runtime.pursuitActive = false;
                processAquaticPursuit(server, runtime);
            } else {
                processPursuit(server, runtime);
            }
        } else {
            // While the player is unavailable, aquatic contact counters are cleared so a returning
            // player starts the 80-tick activation over.
            runtime.pursuitActive = false;
            suspendAquaticMode(runtime);
        }

        if (tick % BloodMoonBalance.BOSSBAR_UPDATE_TICKS == 0) {
            updateBossbar(server, runtime);
        }
        // A new runtime starts with nextBossMaintenanceTick at 0, so maintenance runs on its first
        // tick and then every 40 ticks.
        if (tick >= runtime.nextBossMaintenanceTick) {
            maintainFinalBoss(server, runtime);
            runtime.nextBossMaintenanceTick = tick + 40;
        }
    }

    /**
     * Applies the event's active or inactive state. The active path prepares saved data, makes
     * sure a runtime exists, buffs loaded hostiles and shows the bossbar. The inactive path tears
     * the runtime down and schedules or runs the cleanup of special event entities.
     */
    static void onBloodMoonState(
            MinecraftServer server,
            boolean active,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threatLevel,
            BloodMoonSavedData data,
            long eventKey,
            int phaseElapsedTicks
    ) {
        if (active && phase != null) {
            // Prepares the saved data for this event key before any wave is claimed against it.
            data.prepareHordeEvent(eventKey);
            DirectorRuntime runtime = RUNTIMES.computeIfAbsent(
                    server,
                    key -> new DirectorRuntime(server, phase, threatLevel, eventKey, phaseElapsedTicks)
            );
            runtime.synchronize(server, phase, threatLevel, eventKey, phaseElapsedTicks);
            runtime.completedNaturalBloodMoons = data.completedNaturalBloodMoons();
            // With activeEvent true, every loaded eligible hostile gets the combat modifiers, so
            // normal mobs are buffed during the event too.
            reconcileLoaded(server, true);
            runtime.showBossbar(server);
        } else {
            // The inactive path runs on every inactive call from tick, so each branch below has to
            // be safe to repeat.
            DirectorRuntime runtime = RUNTIMES.get(server);
            if (runtime != null) {
                // Runs while the runtime is still registered, so special entities tagged with this
                // event are kept here and left to the delayed sweep. Buffs are removed and marked
                // mobs lose their targets.
                reconcileLoaded(server, false);
                removeMarkedFinalBosses(server.overworld(), runtime);
                RUNTIMES.remove(server);
                runtime.hideBossbar();
                // After removal, the next inactive call finds no runtime but sees this entry, so
                // it skips the immediate orphan sweep. The tagged sweep then runs 40 ticks later.
                NETHER_CLEANUPS.put(
                        server,
                        new PendingNetherCleanup(server.getTickCount() + AQUATIC_RETRY_TICKS, runtime.eventKey)
                );
            } else if (!NETHER_CLEANUPS.containsKey(server)) {
                reconcileLoaded(server, false);
                discardOrphanedNetherInvaders(server);
            }
            // Runs after both branches, so a sweep scheduled on this same call is checked at once
            // but waits until its tick has passed.
            processPendingNetherCleanup(server);
        }
    }

    /**
     * Forgets both per-server entries and hides the bossbar without touching any entity, leaving
     * nothing behind for this server instance.
     */
    static void discard(MinecraftServer server) {
        NETHER_CLEANUPS.remove(server);
        DirectorRuntime runtime = RUNTIMES.remove(server);
        if (runtime != null) {
            runtime.hideBossbar();
        }
    }

    /**
     * A null entity or a missing tag reads as false.
     */
    static boolean isBloodMoonSpawn(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBooleanOr(BLOOD_MOON_SPAWN_MARK, false);
    }

    static boolean isMarkedFinalBoss(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBooleanOr(BLOOD_MOON_FINAL_BOSS, false);
    }

    static boolean hasNoEventRewards(Entity entity) {
        return entity != null
                && entity.getPersistentData().getBooleanOr(BLOOD_MOON_NO_REWARD, false);
    }

    /**
     * Marks final bosses, and ghasts that belong to the horde, as protected; other marked mobs are
     * not.
     */
    static boolean isMarkedWorldProtected(Entity entity) {
        return isMarkedFinalBoss(entity)
                || (isBloodMoonSpawn(entity) && entity.getType() == EntityTypes.GHAST);
    }

    /**
     * Counts a marked mob leaving play against the active wave, if there is one. If the mob is the
     * tracked final boss, tracking is cleared so maintainFinalBoss and ensureFinalBoss stop using
     * its UUID.
     */
    static void recordMarkedRetired(LivingEntity entity) {
        if (!isBloodMoonSpawn(entity) || !(entity.level() instanceof ServerLevel level)) {
            return;
        }
        DirectorRuntime runtime = RUNTIMES.get(level.getServer());
        if (runtime == null) {
            return;
        }
        // Between waves nothing is counted; lastRetired only holds the figure saved by finishWave.
        if (runtime.activeWave != null) {
            runtime.activeWave.retired++;
        }
        if (entity.getUUID().equals(runtime.finalBossId)) {
            runtime.finalBossId = null;
            runtime.bossFarTicks = 0;
        }
    }

    /**
     * Decides whether a marked mob belongs to an owner generation that has since died. Once the
     * flag is set it stays, so later calls return true without looking at the runtime.
     */
    private static boolean shouldDiscardAbandoned(Mob mob) {
        if (mob.getPersistentData().getBooleanOr(BLOOD_MOON_ABANDONED, false)) {
            return true;
        }
        if (!(mob.level() instanceof ServerLevel level)) {
            return false;
        }
        DirectorRuntime runtime = RUNTIMES.get(level.getServer());
        UUID owner = ownerOf(mob);
        if (runtime == null || owner == null) {
            return false;
        }
        int generation = mob.getPersistentData().getIntOr(BLOOD_MOON_GENERATION, 0);
        // An owner missing from the map defaults to the mob's own generation, so the mob is kept.
        // For example, a mob stored at generation 0 whose owner has died once (current generation
        // 1) is abandoned.
        int currentGeneration = runtime.playerGenerations.getOrDefault(owner, generation);
        if (generation >= currentGeneration) {
            return false;
        }
        // Setting the flag before counting means each mob adds to abandonedMobCount at most once
        // through this path.
        mob.getPersistentData().putBoolean(BLOOD_MOON_ABANDONED, true);
        runtime.abandonedMobCount++;
        return true;
    }

    /**
     * Reads the stored owner UUID; an empty or malformed string gives null, and callers then treat
     * the mob as unowned.
     */
    private static UUID ownerOf(Mob mob) {
        String raw = mob.getPersistentData().getStringOr(BLOOD_MOON_OWNER, "");
        if (raw.isEmpty()) {
            return null;
        }
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    /**
     * Matches either the owner tag written at spawn or the in-memory owner map that retargeting
     * updates. A mob retargeted to a second player therefore matches both players.
     */
    private static boolean isOwnedBy(DirectorRuntime runtime, Mob mob, UUID playerId) {
        UUID persisted = ownerOf(mob);
        return playerId.equals(persisted) || playerId.equals(runtime.owners.get(mob.getUUID()));
    }

    /**
     * Scans the overworld only, so mobs in other dimensions are neither buffed nor cleaned here.
     */
    static void reconcileLoaded(MinecraftServer server, boolean activeEvent) {
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob) {
                reconcileMob(mob, activeEvent);
            }
        }
    }

    private static boolean isSpecialEventEntity(Mob mob) {
        return mob.getPersistentData().getBooleanOr(BLOOD_MOON_NETHER_INVADER, false)
                || isMarkedFinalBoss(mob);
    }

    /**
     * Discards every overworld mob flagged as a nether invader or final boss, without checking the
     * event key.
     */
    private static void discardOrphanedNetherInvaders(MinecraftServer server) {
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob && isSpecialEventEntity(mob)) {
                mob.discard();
            }
        }
    }

    private static void processPendingNetherCleanup(MinecraftServer server) {
        PendingNetherCleanup cleanup = NETHER_CLEANUPS.get(server);
        // Nothing happens until the scheduled tick; the entry is then removed before the scan, so
        // the sweep runs once.
        if (cleanup == null || server.getTickCount() < cleanup.cleanupTick()) {
            return;
        }
        // Only special entities whose event tag matches the ended event are discarded. A mob with
        // no tag reads Long.MIN_VALUE and is kept unless that is the key.
        NETHER_CLEANUPS.remove(server);
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob
                    && isSpecialEventEntity(mob)
                    && mob.getPersistentData().getLongOr(BLOOD_MOON_EVENT, Long.MIN_VALUE) == cleanup.eventKey()) {
                mob.discard();
            }
        }
    }

    /**
     * Brings one mob in line with the event. Special entities from another event, or left over
     * after a shared controller reports inactive, are discarded first. Abandoned marked mobs go
     * next, and final bosses are then left alone. Remaining eligible hostiles are buffed during an
     * active event; otherwise buffs are removed and marked mobs drop their siege target.
     */
    static void reconcileMob(Mob mob, boolean activeEvent) {
        if (isSpecialEventEntity(mob) && mob.level() instanceof ServerLevel level) {
            DirectorRuntime runtime = RUNTIMES.get(level.getServer());
            long taggedEvent = mob.getPersistentData().getLongOr(BLOOD_MOON_EVENT, Long.MIN_VALUE);
            // The controller is asked only when there is no runtime. A missing controller reads as
            // not inactive, so the mob is kept in that case.
            boolean sharedControllerInactive = runtime == null
                    && BloodMoonController.get(level.getServer())
                    .map(controller -> !controller.isActive())
                    .orElse(false);
            // A runtime for a different event key means the mob came from an earlier event.
            if ((runtime != null && runtime.eventKey != taggedEvent)
                    || sharedControllerInactive) {
                mob.discard();
                return;
            }
        }
        // Discard runs before any modifier work, since an abandoned mob is not kept in any form.
        if (isBloodMoonSpawn(mob) && shouldDiscardAbandoned(mob)) {
            mob.discard();
            return;
        }
        if (isMarkedFinalBoss(mob)) {
            // Final bosses keep their own attributes and targeting.
            return;
        }
        // Ineligible mobs such as bosses, wardens or tamed animals fall through to the removal
        // branch even during an event.
        if (activeEvent && isEligibleHostile(mob)) {
            applyCombatModifiers(mob);
            // Only horde mobs get the extended follow range and raid protection; normal hostiles
            // get just the combat modifiers.
            if (isBloodMoonSpawn(mob)) {
                applyFollowRangeModifier(mob);
                protectMarkedRaider(mob);
            }
            return;
        }
        // Removal runs for every mob outside the active branch and is harmless when no modifier is
        // present.
        removeCombatModifiers(mob);
        removeFollowRangeModifier(mob);
        if (isBloodMoonSpawn(mob)) {
            clearSiegeTarget(mob);
            protectMarkedRaider(mob);
        }
    }

    /**
     * Starts a wave on demand. Any active wave is dropped without saving its statistics, and the
     * first unstarted wave of the phase is chosen. When every wave has started, the phase's wave
     * records are cleared and wave 0 runs again. The reported wave number is 1-based.
     */
    static ForceWaveResult forceNextWave(
            MinecraftServer server,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threatLevel,
            BloodMoonSavedData data,
            long eventKey
    ) {
        DirectorRuntime runtime = RUNTIMES.get(server);
        if (runtime == null || phase == null) {
            return ForceWaveResult.inactive();
        }
        // The lifecycle check can pick a responsible player or start a replacement wave as a side
        // effect before the forced wave replaces it.
        if (!updatePlayerLifecycle(server, runtime)) {
            return ForceWaveResult.blocked();
        }

        runtime.activeWave = null;
        int waveIndex = nextUnstartedWave(data, eventKey, phase);
        // Clearing the records lets claimWave succeed again for index 0 inside startWave.
        if (waveIndex < 0) {
            data.clearPhaseWaves(eventKey, phase);
            waveIndex = 0;
        }
        // The threat passed in is written directly and skips the resets that synchronize applies
        // on a threat change.
        runtime.threat = threatLevel;
        ActiveWave wave = startWave(server, runtime, data, phase, waveIndex);
        // A null wave means no valid overworld player was found or the saved data refused the
        // claim.
        return wave == null
                ? ForceWaveResult.blocked()
                : ForceWaveResult.started(waveIndex + 1, wave.target);
    }

    /**
     * Points marked hostiles within TARGET_RANGE of the player at that player and counts those
     * whose target actually stuck. It does nothing outside an event or for an invalid player.
     */
    static int reassignAggro(MinecraftServer server, ServerPlayer player, boolean activeEvent) {
        DirectorRuntime runtime = RUNTIMES.get(server);
        if (!activeEvent || runtime == null || !isValidTargetPlayer(player)) {
            return 0;
        }
        int updated = 0;
        for (Mob mob : nearbyHostiles(player.level(), player, BloodMoonBalance.TARGET_RANGE)) {
            if (isBloodMoonSpawn(mob) && assignTargetAndNavigate(runtime, mob, player)) {
                updated++;
            }
        }
        return updated;
    }

    /**
     * Builds a read-only snapshot for debugging. Statistics come from the active wave or, between
     * waves, from the last finished wave. Nearby figures are recomputed around the given player,
     * and a missing runtime gives zeros and empty values.
     */
    static DebugSnapshot debugNearby(
            MinecraftServer server,
            ServerPlayer player,
            BloodMoonPhase phase
    ) {
        DirectorRuntime runtime = RUNTIMES.get(server);
        LocalCounts local = localCounts(player);
        WaveStats stats = runtime == null
                ? WaveStats.EMPTY
                : runtime.activeWave == null ? runtime.lastStats : runtime.activeWave.toStats();
        int wave = runtime == null ? 0 : runtime.currentWaveNumber;
        ActiveWave active = runtime == null ? null : runtime.activeWave;
        // Mobs still owed to the wave, floored at zero, since the final boss can push generated
        // past target.
        int pending = active == null ? 0 : Math.max(0, active.target - active.generated);
        boolean extreme = active != null && active.extreme;
        // While a wave runs, this is its own retirements plus every abandonment counted by the
        // runtime. Between waves it is the figure saved by finishWave.
        int retired = runtime == null ? 0 : active == null
                ? runtime.lastRetired
                : active.retired + runtime.abandonedMobCount;
        int activeFronts = active == null ? 0 : active.usedGroups;
        int ticksUntilNextBatch = active == null
                ? 0
                : Math.max(0, active.nextBatchTick - server.getTickCount());
        // The extreme limit applies only while an extreme wave is active, and that requires a
        // runtime.
        int markedLimit = extreme ? BloodMoonBalance.EXTREME_MARKED_LIMIT : runtime == null ? 0 : runtime.threat.markedLimit();
        int distance = runtime == null || runtime.lastBatchPosition == null
                ? 0
                : (int) Math.floor(horizontalDistance(runtime.lastBatchPosition, player.position()));
        // Remaining ticks are turned into whole seconds rounded up: 21 ticks gives (21 + 19) / 20
        // = 2 seconds, and 0 ticks gives 0.
        int protectionSeconds = runtime == null
                ? 0
                : Math.max(0, runtime.respawnProtectionUntilTick - server.getTickCount() + 19) / 20;
        // Reported only while aquatic mode is on. The same value fills both the aquatic and the
        // boat interception cooldown fields.
        int aquaticCooldownSeconds = runtime != null && runtime.aquaticModeActive
                ? Math.max(0, runtime.nextAquaticCheckTick - server.getTickCount() + 19) / 20
                : 0;
        return new DebugSnapshot(
                phase,
                wave,
                stats.target,
                stats.plannedGroups,
                stats.usedGroups,
                local.total,
                local.marked,
                local.targeted,
                local.withoutTarget,
                local.front,
                local.right,
                local.back,
                local.left,
                local.compositionSummary(),
                stats.generated,
                pending,
                distance,
                markedWithin(player, AQUATIC_NEARBY_RADIUS),
                runtime != null && runtime.pursuitActive,
                protectionSeconds,
                runtime == null ? 0 : runtime.abandonedMobCount,
                runtime != null && runtime.aquaticModeActive,
                runtime == null ? 0 : runtime.aquaticContactTicks / 20,
                runtime != null && runtime.aquaticWater,
                runtime != null && runtime.aquaticSwimming,
                runtime != null && runtime.aquaticBoat,
                runtime == null ? 0 : runtime.aquaticGroupsThisWave,
                runtime != null && runtime.aquaticBoat
                        ? MAX_BOAT_INTERCEPTION_GROUPS_PER_WAVE
                        : MAX_AQUATIC_GROUPS_PER_WAVE,
                aquaticCooldownSeconds,
                markedAquaticWithin(player, AQUATIC_NEARBY_RADIUS),
                markedTridentDrownedWithin(player, BOAT_SPECIAL_RADIUS),
                runtime == null ? 0 : runtime.aquaticLastPlanned,
                runtime == null ? 0 : runtime.aquaticLastGenerated,
                runtime == null ? 0 : runtime.aquaticLastFailedAttempts,
                runtime == null ? AquaticFailure.NONE.translationKey : runtime.aquaticLastFailureKey,
                runtime == null
                        ? "0.000"
                        : String.format(Locale.ROOT, "%.3f", runtime.boatHorizontalSpeed),
                runtime == null
                        ? "0.00,0.00"
                        : String.format(
                                Locale.ROOT,
                                "%.2f,%.2f",
                                runtime.boatDirectionX,
                                runtime.boatDirectionZ
                        ),
                runtime == null ? 0 : runtime.boatInterceptDistance,
                runtime == null ? 0 : runtime.boatLastAheadGenerated,
                runtime == null ? 0 : runtime.boatLastLateralGenerated,
                runtime == null ? 0 : runtime.boatLastBehindGenerated,
                aquaticCooldownSeconds,
                markedPhantomsWithin(player, BOAT_SPECIAL_RADIUS),
                markedGuardiansWithin(player, BOAT_SPECIAL_RADIUS),
                runtime == null ? 0 : runtime.boatDistantRemoved,
                extreme,
                retired,
                activeFronts,
                ticksUntilNextBatch,
                markedLimit
        );
    }

    /**
     * Smaller snapshot of the wave statistics only, taken from the active wave or the last
     * finished one.
     */
    static DebugWaveSnapshot debugWave(MinecraftServer server, BloodMoonPhase phase) {
        DirectorRuntime runtime = RUNTIMES.get(server);
        WaveStats stats = runtime == null
                ? WaveStats.EMPTY
                : runtime.activeWave == null ? runtime.lastStats : runtime.activeWave.toStats();
        int wave = runtime == null ? 0 : runtime.currentWaveNumber;
        return new DebugWaveSnapshot(
                phase,
                wave,
                stats.target,
                stats.generated,
                stats.plannedGroups,
                stats.usedGroups,
                stats.failedPosition,
                stats.failedLimit,
                stats.recoveryBatches,
                stats.compositionSummary()
        );
    }

    /**
     * Tracks one responsible player through alive, dead, respawned and protected states. It
     * returns true only when spawning and pursuit may go ahead, and a replacement wave is created
     * on the first allowed call after respawn protection.
     */
    private static boolean updatePlayerLifecycle(MinecraftServer server, DirectorRuntime runtime) {
        UUID responsible = runtime.responsiblePlayer;
        if (responsible == null) {
            // The first overworld player in list order becomes responsible, even if they are in
            // creative or spectator mode. The validity check further down then blocks spawning for
            // them.
            ServerPlayer first = server.overworld().players().stream().findFirst().orElse(null);
            if (first == null) {
                return false;
            }
            responsible = first.getUUID();
            runtime.responsiblePlayer = responsible;
            runtime.playerGenerations.putIfAbsent(responsible, 0);
        }

        // An offline responsible player is handled the same way as a dead one: their horde is
        // discarded and their generation goes up.
        ServerPlayer player = server.getPlayerList().getPlayer(responsible);
        if (player == null || !player.isAlive()) {
            // waitingForRespawn makes death handling run once per death rather than on every tick
            // the player is missing.
            if (!runtime.waitingForRespawn) {
                handlePlayerDeath(server, runtime, responsible);
            }
            return false;
        }
        // The first alive tick after a death only starts the protection window. The replacement
        // wave waits until that window has passed.
        if (runtime.waitingForRespawn) {
            runtime.waitingForRespawn = false;
            runtime.replacementPending = true;
            runtime.respawnProtectionUntilTick = server.getTickCount() + BloodMoonBalance.RESPAWN_PROTECTION_TICKS;
            runtime.lastBatchPosition = player.position();
            return false;
        }
        if (!isValidTargetPlayer(player)) {
            return false;
        }
        // Spawning stays blocked until the tick stored in respawnProtectionUntilTick; it is 0
        // outside protection.
        if (server.getTickCount() < runtime.respawnProtectionUntilTick) {
            return false;
        }
        if (runtime.replacementPending) {
            // currentWaveNumber is 1-based, so wave number 3 replays index 2. Number 0, before any
            // wave, maps to index 0.
            int waveIndex = Math.max(0, runtime.currentWaveNumber - 1);
            runtime.replacementPending = false;
            runtime.respawnProtectionUntilTick = 0;
            // The wave is rebuilt without claiming it in saved data, since it was claimed when
            // first started. It has no announcement and keeps the pursuit quota already used.
            createWave(server, runtime, runtime.phase, waveIndex, player, false, false);
            runtime.nextPursuitCheckTick = server.getTickCount() + BloodMoonBalance.PURSUIT_CHECK_TICKS;
            player.connection.send(new ClientboundSetActionBarTextPacket(
                    Component.translatable("message.seventh_night.found_again")
            ));
        }
        return true;
    }

    /**
     * Resets the runtime for a dead or offline player. The active wave's statistics are kept,
     * pursuit and aquatic state are cleared, the player's generation goes up, and every loaded
     * marked mob owned by the player is flagged abandoned and discarded.
     */
    private static void handlePlayerDeath(MinecraftServer server, DirectorRuntime runtime, UUID playerId) {
        if (runtime.activeWave != null) {
            runtime.lastStats = runtime.activeWave.toStats();
            runtime.activeWave = null;
        }
        runtime.waitingForRespawn = true;
        runtime.replacementPending = false;
        runtime.respawnProtectionUntilTick = 0;
        runtime.pursuitActive = false;
        runtime.pursuitBases.clear();
        runtime.lastBatchPosition = null;
        resetAquaticTracking(runtime, true);
        // The first death gives generation 1, because a missing entry merges as 1. Mobs spawned
        // before it stored 0, so any that were unloaded during this sweep are later dropped by
        // shouldDiscardAbandoned.
        runtime.playerGenerations.merge(playerId, 1, Integer::sum);

        int abandoned = 0;
        // Only loaded overworld entities are seen here; unloaded ones are caught by the generation
        // check when they load and are reconciled.
        for (Entity entity : server.overworld().getAllEntities()) {
            if (entity instanceof Mob mob
                    && isBloodMoonSpawn(mob)
                    && isOwnedBy(runtime, mob, playerId)) {
                mob.getPersistentData().putBoolean(BLOOD_MOON_ABANDONED, true);
                mob.discard();
                abandoned++;
            }
        }
        runtime.abandonedMobCount += abandoned;
        // Removing these entries stops isOwnedBy and reconcileTargets from tying surviving mobs to
        // the dead player through the in-memory map.
        runtime.owners.entrySet().removeIf(entry -> playerId.equals(entry.getValue()));
    }

    /**
     * Land pursuit, checked every PURSUIT_CHECK_TICKS ticks. When fewer than
     * MIN_PURSUIT_NEARBY_MOBS marked mobs are near a valid player and the wave's pursuit quota is
     * not used up, one extra group is spawned at a base in a direction that turns a quarter turn
     * on each call.
     */
    private static void processPursuit(MinecraftServer server, DirectorRuntime runtime) {
        int now = server.getTickCount();
        if (now < runtime.nextPursuitCheckTick) {
            return;
        }
        runtime.nextPursuitCheckTick = now + BloodMoonBalance.PURSUIT_CHECK_TICKS;
        // The flag is cleared on every check and set again only when this check goes on to try a
        // group.
        runtime.pursuitActive = false;
        // No pursuit before the first wave, while waiting for a respawn, or while a replacement
        // wave is pending.
        if (runtime.responsiblePlayer == null
                || runtime.currentWaveNumber <= 0
                || runtime.pursuitGroupsThisWave >= BloodMoonBalance.MAX_PURSUIT_GROUPS_PER_WAVE
                || runtime.waitingForRespawn
                || runtime.replacementPending) {
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(runtime.responsiblePlayer);
        if (!isValidTargetPlayer(player)
                || markedWithin(player, BloodMoonBalance.PURSUIT_NEARBY_RADIUS) >= BloodMoonBalance.MIN_PURSUIT_NEARBY_MOBS
                || safetyLimitReached(server, player.getUUID())) {
            return;
        }
        runtime.pursuitActive = true;
        RandomSource random = player.level().getRandom();
        int min = pursuitMinimum(runtime.phase);
        // Group size is drawn evenly between the phase's bounds; for ASCENSION that is 3 or 4
        // mobs.
        int amount = min + random.nextInt(pursuitMaximum(runtime.phase) - min + 1);
        List<EntityType<? extends Mob>> composition = planPursuitComposition(
                runtime.threat,
                runtime.phase,
                amount,
                random,
                localCounts(player)
        );
        // Offsets around the player's view angle: ahead, a quarter turn, behind and the opposite
        // quarter turn, taken in that order.
        double[] offsets = {0.0D, Math.PI / 2.0D, Math.PI, -Math.PI / 2.0D};
        double angle = viewAngle(player) + offsets[runtime.pursuitDirectionIndex++ % offsets.length];
        // During a wave the new base must keep clear of that wave's bases; between waves it keeps
        // clear of earlier pursuit bases.
        List<BlockPos> avoid = runtime.activeWave == null ? runtime.pursuitBases : runtime.activeWave.usedBases;
        BlockPos base = findGroupBase(player.level(), player, random, angle, Math.PI / 2.0D, avoid);
        if (base == null) {
            return;
        }
        // The base is reserved even if no mob ends up spawning there.
        avoid.add(base);
        // When the wave's list was used, the base is also copied into pursuitBases so it is still
        // avoided after the wave ends.
        if (avoid != runtime.pursuitBases) {
            runtime.pursuitBases.add(base);
        }
        int generated = 0;
        for (EntityType<? extends Mob> type : composition) {
            SpawnResult result = spawnHordeMob(player.level(), player, base, type, runtime, runtime.phase);
            if (runtime.activeWave != null) {
                runtime.activeWave.record(type, result);
            } else {
                runtime.lastStats = runtime.lastStats.record(type, result);
            }
            if (result.spawned) {
                generated++;
            }
        }
        // A group counts toward the per-wave quota and the used-group statistics only if at least
        // one mob spawned.
        if (generated > 0) {
            runtime.pursuitGroupsThisWave++;
            runtime.lastBatchPosition = player.position();
            if (runtime.activeWave != null) {
                runtime.activeWave.usedGroups++;
            } else {
                runtime.lastStats = runtime.lastStats.withUsedGroup();
            }
        }
    }

    /**
     * Draws pursuit mobs at random from the weighted pool and skips those that would break the
     * phase caps on nearby evokers, phantoms or ravagers. After amount × 20 draws (80 for a group
     * of 4), any slots still empty are filled with zombies.
     */
    private static List<EntityType<? extends Mob>> planPursuitComposition(
            BloodMoonThreatLevel threat,
            BloodMoonPhase phase,
            int amount,
            RandomSource random,
            LocalCounts local
    ) {
        List<EntityType<? extends Mob>> composition = new ArrayList<>();
        List<EntityType<? extends Mob>> pool = weightedPool(threat, phase);
        int safety = amount * 20;
        while (composition.size() < amount && safety-- > 0) {
            EntityType<? extends Mob> candidate = pool.get(random.nextInt(pool.size()));
            if (withinPlanLimit(composition, candidate, phase, threat, local)) {
                composition.add(candidate);
            }
        }
        while (composition.size() < amount) {
            composition.add(EntityTypes.ZOMBIE);
        }
        return composition;
    }

    /**
     * Lower bound of a pursuit or non-boat aquatic group per phase; pursuitMaximum gives the
     * matching upper bound.
     */
    private static int pursuitMinimum(BloodMoonPhase phase) {
        return switch (phase) {
            case ASCENSION -> 3;
            case HUNT -> 4;
            case MIDNIGHT -> 5;
            case FINAL_SIEGE -> 6;
        };
    }

    private static int pursuitMaximum(BloodMoonPhase phase) {
        return switch (phase) {
            case ASCENSION -> 4;
            case HUNT -> 5;
            case MIDNIGHT -> 6;
            case FINAL_SIEGE -> 8;
        };
    }

    /**
     * Counts marked mobs within the given radius of the player, measured as a 3D distance by
     * nearbyHostiles.
     */
    private static int markedWithin(ServerPlayer player, double radius) {
        return (int) nearbyHostiles(player.level(), player, radius).stream()
                .filter(BloodMoonHordeDirector::isBloodMoonSpawn)
                .count();
    }

    /**
     * Called each tick while the player can be hunted. It records the current water, swim and boat
     * contact and refreshes the boat debug fields. Aquatic mode turns on after 80 contact ticks
     * and turns off after 60 dry ticks in a row.
     */
    private static void updateAquaticMode(
            MinecraftServer server,
            DirectorRuntime runtime,
            ServerPlayer player
    ) {
        if (!isValidTargetPlayer(player)) {
            suspendAquaticMode(runtime);
            return;
        }
        AquaticContact contact = aquaticContact(player);
        // Compared against the previous tick's boat flag before it is overwritten, so only the
        // tick of boarding counts as entering.
        boolean enteringBoat = contact.boat && !runtime.aquaticBoat;
        runtime.aquaticWater = contact.water;
        runtime.aquaticSwimming = contact.swimming;
        runtime.aquaticBoat = contact.boat;
        // Boat debug fields are recomputed every tick while in a boat and zeroed otherwise.
        updateBoatInterceptionDebug(runtime, contact.boat ? boatInterceptionPlan(player) : null);
        // Boarding a boat while aquatic mode is already on pulls the next check to at most 20
        // ticks away. For example, at tick 1000 a check due at 1150 moves to 1020, and one due at
        // 990 becomes 1000.
        if (contact.boat && runtime.aquaticModeActive && enteringBoat) {
            int defaultCheck = server.getTickCount();
            runtime.nextAquaticCheckTick = runtime.nextAquaticCheckTick <= defaultCheck
                    ? defaultCheck
                    : Math.min(runtime.nextAquaticCheckTick, defaultCheck + 20);
        }
        // Contact resets the dry counter, so only an unbroken dry spell can end aquatic mode.
        if (contact.active()) {
            runtime.aquaticContactTicks++;
            runtime.aquaticDryTicks = 0;
            if (!runtime.aquaticModeActive
                    && runtime.aquaticContactTicks >= AQUATIC_ACTIVATION_TICKS) {
                runtime.aquaticModeActive = true;
                runtime.nextAquaticCheckTick = server.getTickCount();
            }
            return;
        }

        runtime.aquaticDryTicks++;
        // Leaving aquatic mode makes the next land pursuit check due at once, so land groups can
        // resume without waiting.
        if (runtime.aquaticDryTicks >= AQUATIC_EXIT_TICKS) {
            if (runtime.aquaticModeActive) {
                runtime.nextPursuitCheckTick = server.getTickCount();
            }
            runtime.aquaticModeActive = false;
            runtime.aquaticContactTicks = 0;
            runtime.aquaticDryTicks = 0;
            runtime.nextAquaticCheckTick = 0;
        }
    }

    /**
     * Water contact is true for any of several checks: in water, under water, eyes in water, water
     * at the feet or eye block, or a bubble column at either block. Boat contact is checked
     * separately.
     */
    private static AquaticContact aquaticContact(ServerPlayer player) {
        BlockPos feet = player.blockPosition();
        BlockPos eyes = BlockPos.containing(player.getEyePosition());
        boolean bubbleColumn = player.level().getBlockState(feet).getBlock() == Blocks.BUBBLE_COLUMN
                || player.level().getBlockState(eyes).getBlock() == Blocks.BUBBLE_COLUMN;
        boolean water = player.isInWater()
                || player.isUnderWater()
                || player.isEyeInFluid(FluidTags.WATER)
                || player.level().getFluidState(feet).is(FluidTags.WATER)
                || player.level().getFluidState(eyes).is(FluidTags.WATER)
                || bubbleColumn;
        boolean boat = isBoatOverWater(player);
        return new AquaticContact(water, player.isSwimming(), boat);
    }

    /**
     * The boat counts if it reports being in or under water, or if its own block or the block
     * below holds water.
     */
    private static boolean isBoatOverWater(ServerPlayer player) {
        if (player.getVehicle() instanceof AbstractBoat boat) {
            BlockPos position = boat.blockPosition();
            return boat.isInWater()
                    || boat.isUnderWater()
                    || player.level().getFluidState(position).is(FluidTags.WATER)
                    || player.level().getFluidState(position.below()).is(FluidTags.WATER);
        }
        return false;
    }

    /**
     * Clears aquatic mode and the contact and boat debug state, but leaves the per-wave aquatic
     * quota and last-group figures alone.
     */
    private static void suspendAquaticMode(DirectorRuntime runtime) {
        runtime.aquaticModeActive = false;
        runtime.aquaticWater = false;
        runtime.aquaticSwimming = false;
        runtime.aquaticBoat = false;
        runtime.boatHorizontalSpeed = 0.0D;
        runtime.boatDirectionX = 0.0D;
        runtime.boatDirectionZ = 0.0D;
        runtime.boatInterceptDistance = 0;
        runtime.aquaticContactTicks = 0;
        runtime.aquaticDryTicks = 0;
        runtime.nextAquaticCheckTick = 0;
    }

    /**
     * The quota is reset on death and on phase or event changes, but not when the player merely
     * leaves the water.
     */
    private static void resetAquaticTracking(DirectorRuntime runtime, boolean resetWaveQuota) {
        suspendAquaticMode(runtime);
        if (resetWaveQuota) {
            resetAquaticWave(runtime);
        }
    }

    /**
     * Starts a fresh aquatic quota and clears the last-group debug figures; createWave calls it
     * for each new wave.
     */
    private static void resetAquaticWave(DirectorRuntime runtime) {
        runtime.aquaticDirectionIndex = 0;
        runtime.aquaticBases.clear();
        runtime.aquaticGroupsThisWave = 0;
        runtime.aquaticLastPlanned = 0;
        runtime.aquaticLastGenerated = 0;
        runtime.aquaticLastFailedAttempts = 0;
        runtime.aquaticLastFailureKey = AquaticFailure.NONE.translationKey;
        runtime.boatLastAheadGenerated = 0;
        runtime.boatLastLateralGenerated = 0;
        runtime.boatLastBehindGenerated = 0;
        runtime.boatDistantRemoved = 0;
    }

    /**
     * Spawns one aquatic group when the cooldown has passed. With a boat plan it places drowned,
     * an optional guardian and phantoms in sectors around the predicted route, after discarding
     * distant aquatic mobs. Without a plan it places drowned, and rarely a phantom, around the
     * direction of movement. A group counts only if at least half its plan spawns; otherwise the
     * next try is 40 ticks later.
     */
    private static void processAquaticPursuit(MinecraftServer server, DirectorRuntime runtime) {
        int now = server.getTickCount();
        if (now < runtime.nextAquaticCheckTick) {
            return;
        }
        // This fallback cooldown uses the boat flag. The one applied after spawning uses whether a
        // boat plan was actually built.
        int defaultCooldown = aquaticPursuitCooldown(runtime.phase, runtime.aquaticBoat);
        if (runtime.responsiblePlayer == null
                || runtime.currentWaveNumber <= 0
                || runtime.waitingForRespawn
                || runtime.replacementPending) {
            runtime.nextAquaticCheckTick = now + defaultCooldown;
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(runtime.responsiblePlayer);
        if (!isValidTargetPlayer(player)) {
            runtime.nextAquaticCheckTick = now + defaultCooldown;
            return;
        }
        // A plan exists only while the player rides a boat, so aggressiveBoatPlan tells boat
        // interception apart from swimming.
        BoatInterceptionPlan boatPlan = runtime.aquaticBoat ? boatInterceptionPlan(player) : null;
        boolean aggressiveBoatPlan = boatPlan != null;
        int cooldown = aquaticPursuitCooldown(runtime.phase, aggressiveBoatPlan);
        if (aggressiveBoatPlan) {
            cleanupDistantBoatAquaticMobs(server, runtime, player);
        }
        // A boat plan allows up to six groups per wave, against three for swimmers.
        int groupLimit = aggressiveBoatPlan
                ? MAX_BOAT_INTERCEPTION_GROUPS_PER_WAVE
                : MAX_AQUATIC_GROUPS_PER_WAVE;
        if (runtime.aquaticGroupsThisWave >= groupLimit) {
            runtime.nextAquaticCheckTick = now + cooldown;
            return;
        }
        // The nearby-aquatic cap applies only to swimmers; boat groups rely on the phantom,
        // guardian and trident caps and the distant cleanup instead.
        if (!aggressiveBoatPlan
                && markedAquaticWithin(player, AQUATIC_NEARBY_RADIUS) >= MIN_NEARBY_AQUATIC_MOBS) {
            runtime.aquaticLastFailureKey = AquaticFailure.NEARBY_LIMIT.translationKey;
            runtime.nextAquaticCheckTick = now + cooldown;
            return;
        }
        if (safetyLimitReached(server, player.getUUID())) {
            runtime.aquaticLastFailureKey = AquaticFailure.GLOBAL_LIMIT.translationKey;
            runtime.nextAquaticCheckTick = now + cooldown;
            return;
        }

        RandomSource random = player.level().getRandom();
        // Boat groups orient on the plan's direction. Swimmers use their own or their boat's
        // horizontal velocity, or their view when nearly still.
        double movementAngle = aggressiveBoatPlan
                ? Math.atan2(boatPlan.direction().z, boatPlan.direction().x)
                : aquaticMovementAngle(player);
        // Each group turns its preferred angle through ±45° and then ±90° from the movement
        // direction.
        double[] offsets = {Math.PI / 4.0D, -Math.PI / 4.0D, Math.PI / 2.0D, -Math.PI / 2.0D};
        double preferredAngle = movementAngle + offsets[runtime.aquaticDirectionIndex++ % offsets.length];
        int commonDrownedAmount;
        int phantoms;
        boolean tridentPlanned;
        int guardians;
        // Boat groups plan 3 or 4 common drowned, phantoms under the open-sky and nearby caps, one
        // trident drowned from MIDNIGHT on while fewer than two are nearby, and a guardian only as
        // plannedBoatGuardians allows.
        if (aggressiveBoatPlan) {
            commonDrownedAmount = 3 + random.nextInt(2);
            phantoms = plannedBoatPhantoms(runtime, player, random);
            int nearbyTridents = markedTridentDrownedWithin(player, BOAT_SPECIAL_RADIUS);
            tridentPlanned = (runtime.phase == BloodMoonPhase.MIDNIGHT
                    || runtime.phase == BloodMoonPhase.FINAL_SIEGE)
                    && nearbyTridents < MAX_NEARBY_AQUATIC_TRIDENTS;
            guardians = plannedBoatGuardians(runtime, player, boatPlan);
        } else {
            int min = pursuitMinimum(runtime.phase);
            int amount = min + random.nextInt(pursuitMaximum(runtime.phase) - min + 1);
            // In the final siege a swimmer's group can give one slot to a phantom, with a 1 in 4
            // chance, if the sky is visible from below the water and the phase's nearby phantom
            // cap has room.
            phantoms = runtime.phase == BloodMoonPhase.FINAL_SIEGE
                    && player.level().canSeeSkyFromBelowWater(player.blockPosition())
                    && localCounts(player).phantoms < runtime.phase.maximumNearbyPhantoms()
                    && random.nextInt(4) == 0
                    ? 1
                    : 0;
            commonDrownedAmount = amount - phantoms;
            // Swimmers get a trident drowned only in the final siege, with a 1 in 3 chance, and
            // only while fewer than two are nearby.
            tridentPlanned = runtime.phase == BloodMoonPhase.FINAL_SIEGE
                    && commonDrownedAmount > 0
                    && markedTridentDrownedWithin(player, BOAT_SPECIAL_RADIUS)
                    < MAX_NEARBY_AQUATIC_TRIDENTS
                    && random.nextInt(3) == 0;
            guardians = 0;
        }
        // The trident drowned is an extra mob on top of the common drowned, not one taken from
        // them.
        int drownedAmount = commonDrownedAmount + (tridentPlanned ? 1 : 0);
        int aquaticMobs = drownedAmount + guardians;
        // About 70% of the water mobs are placed ahead of the boat, rounded up and at least 1. For
        // example, 4 drowned, 1 trident and 1 guardian make 6, and ceil(4.2) = 5 go ahead while
        // the sixth goes to a side.
        int aheadPlanned = aggressiveBoatPlan
                ? Math.max(1, (int) Math.ceil(aquaticMobs * 0.70D))
                : 0;
        // For boats the trident index falls among the first min(ahead, drowned) indices, so the
        // trident drowned is requested ahead. For swimmers any drowned index can hold it.
        int tridentIndex = tridentPlanned
                ? random.nextInt(aggressiveBoatPlan
                ? Math.max(1, Math.min(aheadPlanned, drownedAmount))
                : drownedAmount)
                : -1;
        int plannedSpecials = phantoms + guardians;
        int planned = drownedAmount + plannedSpecials;
        // Debug figures count every planned mob for boats but only drowned for swimmers, matching
        // how success is measured below.
        runtime.aquaticLastPlanned = aggressiveBoatPlan ? planned : drownedAmount;
        runtime.aquaticLastGenerated = 0;
        runtime.aquaticLastFailedAttempts = 0;
        runtime.aquaticLastFailureKey = AquaticFailure.NONE.translationKey;
        runtime.boatLastAheadGenerated = 0;
        runtime.boatLastLateralGenerated = 0;
        runtime.boatLastBehindGenerated = 0;

        int drownedGenerated = 0;
        BlockPos specialBase = null;
        BoatSpawnSector specialSector = BoatSpawnSector.AHEAD;
        // Drowned are spawned one at a time; each call searches, checks and targets on its own.
        for (int index = 0; index < drownedAmount; index++) {
            BoatSpawnSector sector = aggressiveBoatPlan
                    ? boatSpawnSector(index, aheadPlanned)
                    : BoatSpawnSector.NONE;
            // Consecutive drowned are spread by -15°, 0° and +15° around the preferred angle. Only
            // the swimmer search uses this angle; boat searches place by sector.
            double angle = preferredAngle + ((index % 3) - 1) * Math.PI / 12.0D;
            AquaticSpawnResult result = spawnAquaticDrowned(
                    player.level(),
                    player,
                    angle,
                    runtime,
                    index == tridentIndex,
                    boatPlan,
                    sector
            );
            recordReinforcement(runtime, EntityTypes.DROWNED, result.status());
            runtime.aquaticLastFailedAttempts += result.failedAttempts();
            if (result.failure() != AquaticFailure.NONE) {
                runtime.aquaticLastFailureKey = result.failure().translationKey;
            }
            if (result.status().spawned) {
                drownedGenerated++;
                if (aggressiveBoatPlan) {
                    recordBoatSpawnSector(runtime, result.sector());
                }
                // The first water mob that spawns becomes the anchor for the phantoms and the
                // sector they are counted in.
                if (specialBase == null) {
                    specialBase = result.position();
                    specialSector = result.sector();
                }
            }
        }
        int guardianGenerated = 0;
        // Guardian sector indices continue after the drowned, so they usually land in the lateral
        // slots.
        for (int index = 0; index < guardians; index++) {
            BoatSpawnSector sector = boatSpawnSector(drownedAmount + index, aheadPlanned);
            AquaticSpawnResult result = spawnAquaticGuardian(
                    player.level(),
                    player,
                    runtime,
                    boatPlan,
                    sector
            );
            recordReinforcement(runtime, EntityTypes.GUARDIAN, result.status());
            runtime.aquaticLastFailedAttempts += result.failedAttempts();
            if (result.failure() != AquaticFailure.NONE) {
                runtime.aquaticLastFailureKey = result.failure().translationKey;
            }
            if (result.status().spawned) {
                guardianGenerated++;
                recordBoatSpawnSector(runtime, result.sector());
                if (specialBase == null) {
                    specialBase = result.position();
                    specialSector = result.sector();
                }
            }
        }
        int phantomGenerated = 0;
        // Phantoms need an anchor, so they are skipped when no drowned or guardian spawned.
        for (int index = 0; index < phantoms && specialBase != null; index++) {
            SpawnResult result = spawnAquaticPhantom(player.level(), player, specialBase, runtime, aggressiveBoatPlan);
            recordReinforcement(runtime, EntityTypes.PHANTOM, result);
            if (result.spawned) {
                phantomGenerated++;
                if (aggressiveBoatPlan) {
                    recordBoatSpawnSector(runtime, specialSector);
                }
            }
        }
        // For swimmers the phantom is counted in generated for the batch position, but not in the
        // success figure.
        int generated = drownedGenerated + guardianGenerated + phantomGenerated;
        runtime.aquaticLastGenerated = aggressiveBoatPlan ? generated : drownedGenerated;
        if (generated > 0) {
            runtime.lastBatchPosition = player.position();
        }
        // Success needs at least half the plan, rounded up. A boat plan of 6 needs 3 mobs, and 5
        // swimmer drowned need 3 drowned.
        int minimumGenerated = aggressiveBoatPlan
                ? Math.max(1, (planned + 1) / 2)
                : Math.max(1, (drownedAmount + 1) / 2);
        int successfulGenerated = aggressiveBoatPlan ? generated : drownedGenerated;
        if (successfulGenerated >= minimumGenerated) {
            runtime.aquaticGroupsThisWave++;
            runtime.nextAquaticCheckTick = now + cooldown;
            if (runtime.activeWave != null) {
                runtime.activeWave.usedGroups++;
            } else {
                runtime.lastStats = runtime.lastStats.withUsedGroup();
            }
        } else {
            // A shortfall with no recorded reason is labelled NO_WATER when nothing spawned and
            // PARTIAL otherwise.
            if (runtime.aquaticLastFailureKey.equals(AquaticFailure.NONE.translationKey)) {
                runtime.aquaticLastFailureKey = successfulGenerated == 0
                        ? AquaticFailure.NO_WATER.translationKey
                        : AquaticFailure.PARTIAL.translationKey;
            }
            // A failed group does not use up quota and is retried after AQUATIC_RETRY_TICKS rather
            // than the full cooldown.
            runtime.nextAquaticCheckTick = now + AQUATIC_RETRY_TICKS;
        }
    }

    /**
     * Records a reinforcement result in the active wave's statistics, or in the copied lastStats
     * between waves.
     */
    private static void recordReinforcement(
            DirectorRuntime runtime,
            EntityType<? extends Mob> type,
            SpawnResult result
    ) {
        if (runtime.activeWave != null) {
            runtime.activeWave.record(type, result);
        } else {
            runtime.lastStats = runtime.lastStats.record(type, result);
        }
    }

    /**
     * Uses the boat's velocity when riding one. A horizontal speed of 0.05 blocks per tick or less
     * (squared 0.0025) counts as still, and the view angle is used instead.
     */
    private static double aquaticMovementAngle(ServerPlayer player) {
        Entity reference = player.getVehicle() instanceof AbstractBoat boat ? boat : player;
        Vec3 velocity = reference.getDeltaMovement();
        if (velocity.x * velocity.x + velocity.z * velocity.z > 0.0025D) {
            return Math.atan2(velocity.z, velocity.x);
        }
        return viewAngle(player);
    }

    /**
     * Without a boat plan the cooldown is a flat 180 ticks; with one it shortens from 120 to 60
     * ticks across the phases.
     */
    private static int aquaticPursuitCooldown(BloodMoonPhase phase, boolean boatInterception) {
        if (!boatInterception) {
            return AQUATIC_CHECK_TICKS;
        }
        return switch (phase) {
            case ASCENSION -> BOAT_PHASE_ONE_COOLDOWN_TICKS;
            case HUNT -> BOAT_PHASE_TWO_COOLDOWN_TICKS;
            case MIDNIGHT -> BOAT_PHASE_THREE_COOLDOWN_TICKS;
            case FINAL_SIEGE -> BOAT_PHASE_FOUR_COOLDOWN_TICKS;
        };
    }

    /**
     * Predicts where a boating player is heading. The direction is the unit horizontal velocity
     * above 0.01 blocks per tick, otherwise the flattened view. The distance is speed × 60 ticks
     * clamped to 20–36 blocks: 0.5 gives 30, 0.2 rises to 20 and 1.0 is capped at 36. It returns
     * null when the player is not in a boat.
     */
    private static BoatInterceptionPlan boatInterceptionPlan(ServerPlayer player) {
        if (!(player.getVehicle() instanceof AbstractBoat boat)) {
            return null;
        }
        Vec3 velocity = boat.getDeltaMovement();
        double speed = Math.sqrt(velocity.x * velocity.x + velocity.z * velocity.z);
        Vec3 direction;
        if (speed > 0.01D) {
            direction = new Vec3(velocity.x / speed, 0.0D, velocity.z / speed);
        } else {
            Vec3 view = player.getViewVector(1.0F);
            // The 0.001 floor keeps the division finite when the player looks straight up or down.
            double length = Math.max(0.001D, Math.sqrt(view.x * view.x + view.z * view.z));
            direction = new Vec3(view.x / length, 0.0D, view.z / length);
        }
        double predictionTicks = 60.0D;
        double distance = Math.max(
                MIN_BOAT_INTERCEPT_DISTANCE,
                Math.min(MAX_BOAT_INTERCEPT_DISTANCE, speed * predictionTicks)
        );
        Vec3 predicted = player.position().add(direction.x * distance, 0.0D, direction.z * distance);
        return new BoatInterceptionPlan(direction, predicted, speed, predictionTicks, distance);
    }

    /**
     * Copies the plan into the runtime's debug fields, rounding the intercept distance to whole
     * blocks, or zeroes them when there is no plan.
     */
    private static void updateBoatInterceptionDebug(
            DirectorRuntime runtime,
            BoatInterceptionPlan plan
    ) {
        if (plan == null) {
            runtime.boatHorizontalSpeed = 0.0D;
            runtime.boatDirectionX = 0.0D;
            runtime.boatDirectionZ = 0.0D;
            runtime.boatInterceptDistance = 0;
            return;
        }
        runtime.boatHorizontalSpeed = plan.horizontalSpeed();
        runtime.boatDirectionX = plan.direction().x;
        runtime.boatDirectionZ = plan.direction().z;
        runtime.boatInterceptDistance = (int) Math.round(plan.interceptDistance());
    }

    /**
     * Plans phantoms for a boat group only under open sky. The phase's wish (none, sometimes one,
     * one, or one or two) is cut to the room left under three marked phantoms within 64 blocks.
     * For example, in the final siege with 2 nearby, the room is 1, so at most 1 is planned.
     */
    private static int plannedBoatPhantoms(
            DirectorRuntime runtime,
            ServerPlayer player,
            RandomSource random
    ) {
        if (!hasBoatOpenSky(player)) {
            return 0;
        }
        int existing = markedPhantomsWithin(player, BOAT_SPECIAL_RADIUS);
        int capacity = MAX_NEARBY_BOAT_PHANTOMS - existing;
        if (capacity <= 0) {
            return 0;
        }
        // HUNT adds a phantom with a 1 in 4 chance; FINAL_SIEGE adds 1 or 2.
        int desired = switch (runtime.phase) {
            case ASCENSION -> 0;
            case HUNT -> random.nextInt(4) == 0 ? 1 : 0;
            case MIDNIGHT -> 1;
            case FINAL_SIEGE -> 1 + random.nextInt(2);
        };
        return Math.min(desired, capacity);
    }

    /**
     * Open sky counts if the sky is visible from the player's block, or from below water there.
     */
    private static boolean hasBoatOpenSky(ServerPlayer player) {
        BlockPos position = player.blockPosition();
        return player.level().canSeeSky(position)
                || player.level().canSeeSkyFromBelowWater(position);
    }

    /**
     * At most one guardian per boat group, only in the final siege and only when the count of
     * completed boat groups is odd. That excludes the first group of each wave. It also needs
     * fewer than two marked guardians nearby and deep ocean at the player or at the predicted
     * point.
     */
    private static int plannedBoatGuardians(
            DirectorRuntime runtime,
            ServerPlayer player,
            BoatInterceptionPlan plan
    ) {
        if (runtime.phase != BloodMoonPhase.FINAL_SIEGE
                || runtime.aquaticGroupsThisWave % 2 == 0
                || markedGuardiansWithin(player, BOAT_SPECIAL_RADIUS) >= MAX_NEARBY_BOAT_GUARDIANS
                || !isDeepOceanBoatRoute(player, plan)) {
            return 0;
        }
        return 1;
    }

    /**
     * Deep ocean at the player's own block is enough. Otherwise the predicted point is tested at
     * the player's height, and only if its chunk is loaded.
     */
    private static boolean isDeepOceanBoatRoute(
            ServerPlayer player,
            BoatInterceptionPlan plan
    ) {
        if (player.level().getBiome(player.blockPosition()).is(BiomeTags.IS_DEEP_OCEAN)) {
            return true;
        }
        BlockPos predicted = BlockPos.containing(
                plan.predictedPosition().x,
                player.getY(),
                plan.predictedPosition().z
        );
        return player.level().hasChunkAt(predicted)
                && player.level().getBiome(predicted).is(BiomeTags.IS_DEEP_OCEAN);
    }

    /**
     * Indices below aheadPlanned go ahead and later ones alternate left and right. With
     * aheadPlanned 5, index 5 is LEFT, 6 is RIGHT and 7 is LEFT.
     */
    private static BoatSpawnSector boatSpawnSector(int index, int aheadPlanned) {
        if (index < aheadPlanned) {
            return BoatSpawnSector.AHEAD;
        }
        int lateralIndex = index - aheadPlanned;
        return lateralIndex % 2 == 0 ? BoatSpawnSector.LEFT : BoatSpawnSector.RIGHT;
    }

    /**
     * Sector tallies are debug figures only; NONE, used for swimmers, is not counted.
     */
    private static void recordBoatSpawnSector(DirectorRuntime runtime, BoatSpawnSector sector) {
        switch (sector) {
            case AHEAD -> runtime.boatLastAheadGenerated++;
            case LEFT, RIGHT -> runtime.boatLastLateralGenerated++;
            case BEHIND -> runtime.boatLastBehindGenerated++;
            case NONE -> {
            }
        }
    }

    /**
     * Discards this player's current-generation marked aquatic mobs that are farther than 96
     * blocks and out of sight, so a fast boat does not leave a trail of them behind. Mobs from
     * older generations are left to the reconciliation passes.
     */
    private static void cleanupDistantBoatAquaticMobs(
            MinecraftServer server,
            DirectorRuntime runtime,
            ServerPlayer player
    ) {
        double cleanupDistanceSquared = BOAT_CLEANUP_DISTANCE * BOAT_CLEANUP_DISTANCE;
        int currentGeneration = runtime.playerGenerations.getOrDefault(player.getUUID(), 0);
        int removed = 0;
        for (Entity entity : server.overworld().getAllEntities()) {
            // Mobs the player can still see are kept whatever their distance.
            if (!(entity instanceof Mob mob)
                    || !isAquaticBloodMoonSpawn(mob)
                    || !isOwnedBy(runtime, mob, player.getUUID())
                    || mob.getPersistentData().getIntOr(BLOOD_MOON_GENERATION, 0) != currentGeneration
                    || mob.distanceToSqr(player) <= cleanupDistanceSquared
                    || player.hasLineOfSight(mob)) {
                continue;
            }
            // The abandoned flag and the stripped modifiers make sure a mob discarded here is
            // treated as abandoned by any code that sees it before removal completes.
            mob.getPersistentData().putBoolean(BLOOD_MOON_ABANDONED, true);
            clearSiegeTarget(mob);
            removeCombatModifiers(mob);
            removeFollowRangeModifier(mob);
            runtime.owners.remove(mob.getUUID());
            mob.discard();
            removed++;
        }
        // Counted separately from abandonedMobCount, so it does not change the retired figures.
        runtime.boatDistantRemoved += removed;
    }

    /**
     * Spawns one drowned for an aquatic group. A position search is followed by creation, a
     * re-check of water, collision and overlap with the player or boat, the spawn-finalize hook,
     * equipment, tags, insertion, buffs and targeting. Each failure after the search adds one to
     * the attempt count and names its reason.
     */
    private static AquaticSpawnResult spawnAquaticDrowned(
            ServerLevel level,
            ServerPlayer player,
            double preferredAngle,
            DirectorRuntime runtime,
            boolean addTrident,
            BoatInterceptionPlan boatPlan,
            BoatSpawnSector requestedSector
    ) {
        if (safetyLimitReached(level.getServer(), player.getUUID())) {
            return AquaticSpawnResult.failed(
                    SpawnResult.LIMIT_FAILURE,
                    0,
                    AquaticFailure.GLOBAL_LIMIT
            );
        }
        RandomSource random = level.getRandom();
        // Swimmers search a ring around the preferred angle; boat plans search the sectors in
        // order, starting from the requested one, with no biome requirement.
        AquaticPositionSearch search = boatPlan == null
                ? findAquaticSpawnPosition(level, player, random, preferredAngle, Math.PI / 2.0D)
                : findBoatInterceptionPosition(
                        level,
                        player,
                        random,
                        boatPlan,
                        requestedSector,
                        false
                );
        if (search.position() == null) {
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts(),
                    search.failure()
            );
        }
        BlockPos position = search.position();

        Drowned drowned = EntityTypes.DROWNED.create(level, EntitySpawnReason.EVENT);
        if (drowned == null) {
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.ENTITY_CREATION
            );
        }
        // Centred on the block, with a random yaw.
        drowned.snapTo(
                position.getX() + 0.5D,
                position.getY(),
                position.getZ() + 0.5D,
                random.nextFloat() * 360.0F,
                0.0F
        );
        // The spot is re-checked with the real entity's hitbox, since the search only tested block
        // collision shapes.
        if (!level.hasChunkAt(position)
                || !level.getFluidState(position).is(FluidTags.WATER)
                || !level.noCollision(drowned)
                || intersectsPlayerOrBoat(drowned, player)) {
            drowned.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.COLLISION
            );
        }
        // The NeoForge finalize hook runs before equipment, and listeners can cancel the spawn
        // through it.
        EventHooks.finalizeMobSpawn(
                drowned,
                level,
                level.getCurrentDifficultyAt(position),
                EntitySpawnReason.EVENT,
                null
        );
        if (drowned.isSpawnCancelled()) {
            drowned.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.CANCELLED
            );
        }
        // Setting the main hand after finalizing replaces whatever that step gave, so tridents
        // appear only where the plan put one.
        drowned.setItemSlot(EquipmentSlot.MAINHAND, addTrident
                ? new ItemStack(Items.TRIDENT)
                : ItemStack.EMPTY);
        // Tags go on before insertion, so reconcileMob right after sees a marked aquatic mob.
        markAndProtect(drowned, runtime, player.getUUID(), true);
        if (!level.addFreshEntity(drowned)) {
            drowned.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.INSERTION
            );
        }
        // Reconciliation applies the combat and follow-range modifiers to the newly added mob.
        reconcileMob(drowned, true);
        assignTargetAndNavigate(runtime, drowned, player);
        return AquaticSpawnResult.spawned(
                search.failedAttempts(),
                search.failure(),
                position,
                search.sector()
        );
    }

    /**
     * Searches for water around the player at a bearing near preferredAngle. Every attempt is
     * tried, and the best scoring spot is kept: deeper free columns score higher, and ocean biomes
     * add points while rivers lose them. It returns a null position, the number of failed attempts
     * and the last failure reason when nothing fits.
     */
    private static AquaticPositionSearch findAquaticSpawnPosition(
            ServerLevel level,
            ServerPlayer player,
            RandomSource random,
            double preferredAngle,
            double sectorWidth
    ) {
        BlockPos bestPosition = null;
        int bestScore = Integer.MIN_VALUE;
        int failedAttempts = 0;
        AquaticFailure lastFailure = AquaticFailure.NONE;
        int centerY = (int) Math.floor(player.getY());
        // Only blocks from 20 below to 10 above the player's block height are scanned, clamped to
        // the world's limits.
        int minimumY = Math.max(level.getMinY(), centerY - 20);
        int maximumY = Math.min(level.getMaxY() - 2, centerY + 10);
        for (int attempt = 0; attempt < BloodMoonBalance.POSITION_ATTEMPTS_PER_MOB; attempt++) {
            // The bearing varies by ±0.375 of the sector width; for a quarter-turn sector that is
            // about ±34°.
            double angle = preferredAngle + (random.nextDouble() - 0.5D) * sectorWidth * 0.75D;
            double distance = BloodMoonBalance.MIN_SPAWN_DISTANCE + random.nextDouble() * (BloodMoonBalance.MAX_SPAWN_DISTANCE - BloodMoonBalance.MIN_SPAWN_DISTANCE);
            int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
            int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
            // Unloaded chunks are skipped rather than loaded.
            if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                failedAttempts++;
                lastFailure = AquaticFailure.UNLOADED_CHUNK;
                continue;
            }
            boolean foundWater = false;
            List<BlockPos> validPositions = new ArrayList<>();
            // Water blocks are collected from the top down; a block qualifies only if it and the
            // block above have no collision shape.
            for (int y = maximumY; y >= minimumY; y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (level.getFluidState(candidate).is(FluidTags.WATER)) {
                    foundWater = true;
                    if (level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                            && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()) {
                        validPositions.add(candidate);
                    }
                }
            }
            if (validPositions.isEmpty()) {
                failedAttempts++;
                lastFailure = foundWater ? AquaticFailure.COLLISION : AquaticFailure.NO_WATER;
                continue;
            }
            // One qualifying block of the column is picked at random, so a mob can start anywhere
            // in the water's depth.
            BlockPos candidate = validPositions.get(random.nextInt(validPositions.size()));
            // The column came from a floored offset, so the block-centred distance can fall just
            // outside the spawn bounds; such candidates are rejected.
            if (!withinSpawnDistance(player, candidate)) {
                failedAttempts++;
                lastFailure = AquaticFailure.DISTANCE;
                continue;
            }
            // For example, 6 qualifying blocks in deep ocean score 12 to 14 plus 10.
            int score = validPositions.size() * 2 + random.nextInt(3);
            if (level.getBiome(candidate).is(BiomeTags.IS_DEEP_OCEAN)) {
                score += 10;
            } else if (level.getBiome(candidate).is(BiomeTags.IS_OCEAN)) {
                score += 6;
            } else if (level.getBiome(candidate).is(BiomeTags.IS_RIVER)) {
                score -= 2;
            }
            if (score > bestScore) {
                bestPosition = candidate;
                bestScore = score;
            }
        }
        return new AquaticPositionSearch(bestPosition, failedAttempts, lastFailure, BoatSpawnSector.NONE);
    }

    /**
     * Spawns around a boat's predicted route by trying sectors in a fixed order and splitting the
     * attempt budget 40/25/25/10 percent, at least one each. With a budget of 20 the split is 8,
     * 5, 5 and 2. The first sector that yields a spot wins, and failed attempts are added up
     * across all sectors tried.
     */
    private static AquaticPositionSearch findBoatInterceptionPosition(
            ServerLevel level,
            ServerPlayer player,
            RandomSource random,
            BoatInterceptionPlan plan,
            BoatSpawnSector requestedSector,
            boolean deepOceanRequired
    ) {
        // An ahead request tries its two sides in random order, so side fallbacks are not biased
        // toward one side.
        BoatSpawnSector firstSide = random.nextBoolean()
                ? BoatSpawnSector.LEFT
                : BoatSpawnSector.RIGHT;
        BoatSpawnSector secondSide = firstSide == BoatSpawnSector.LEFT
                ? BoatSpawnSector.RIGHT
                : BoatSpawnSector.LEFT;
        // A BEHIND request tries only behind, with 40% of the budget.
        BoatSpawnSector[] order = switch (requestedSector) {
            case AHEAD, NONE -> new BoatSpawnSector[] {
                    BoatSpawnSector.AHEAD, firstSide, secondSide, BoatSpawnSector.BEHIND
            };
            case LEFT -> new BoatSpawnSector[] {
                    BoatSpawnSector.LEFT, BoatSpawnSector.RIGHT, BoatSpawnSector.AHEAD, BoatSpawnSector.BEHIND
            };
            case RIGHT -> new BoatSpawnSector[] {
                    BoatSpawnSector.RIGHT, BoatSpawnSector.LEFT, BoatSpawnSector.AHEAD, BoatSpawnSector.BEHIND
            };
            case BEHIND -> new BoatSpawnSector[] {BoatSpawnSector.BEHIND};
        };
        int maximum = BloodMoonBalance.POSITION_ATTEMPTS_PER_MOB;
        int[] attempts = {
                Math.max(1, maximum * 40 / 100),
                Math.max(1, maximum * 25 / 100),
                Math.max(1, maximum * 25 / 100),
                Math.max(1, maximum * 10 / 100)
        };
        int failedAttempts = 0;
        AquaticFailure lastFailure = AquaticFailure.NONE;
        for (int index = 0; index < order.length; index++) {
            AquaticPositionSearch search = findBoatPositionInSector(
                    level,
                    player,
                    random,
                    plan,
                    order[index],
                    attempts[Math.min(index, attempts.length - 1)],
                    deepOceanRequired
            );
            failedAttempts += search.failedAttempts();
            if (search.position() != null) {
                return new AquaticPositionSearch(
                        search.position(),
                        failedAttempts,
                        search.failure(),
                        search.sector()
                );
            }
            if (search.failure() != AquaticFailure.NONE) {
                lastFailure = search.failure();
            }
        }
        return new AquaticPositionSearch(null, failedAttempts, lastFailure, BoatSpawnSector.NONE);
    }

    /**
     * Tries points set by the boat's heading in one sector. Ahead points sit at the intercept
     * distance ±3 with ±5 sideways. Side points sit 14 or more ahead and 8–13 to the side, and
     * behind points 20–28 back with ±4 sideways. Offsets shorter than 10 or longer than 36 blocks
     * are rejected before any column is scanned.
     */
    private static AquaticPositionSearch findBoatPositionInSector(
            ServerLevel level,
            ServerPlayer player,
            RandomSource random,
            BoatInterceptionPlan plan,
            BoatSpawnSector sector,
            int maximum,
            boolean deepOceanRequired
    ) {
        BlockPos bestPosition = null;
        int bestScore = Integer.MIN_VALUE;
        int failedAttempts = 0;
        AquaticFailure lastFailure = AquaticFailure.NONE;
        int centerY = (int) Math.floor(player.getY());
        int minimumY = Math.max(level.getMinY(), centerY - 20);
        int maximumY = Math.min(level.getMaxY() - 2, centerY + 10);
        Vec3 forward = plan.direction();
        // The lateral axis is the heading turned a quarter turn in the x–z plane; LEFT uses its
        // negative.
        Vec3 lateral = new Vec3(-forward.z, 0.0D, forward.x);
        for (int attempt = 0; attempt < maximum; attempt++) {
            double ahead;
            double side;
            if (sector == BoatSpawnSector.AHEAD || sector == BoatSpawnSector.NONE) {
                ahead = Math.max(
                        MIN_BOAT_INTERCEPT_DISTANCE,
                        Math.min(MAX_BOAT_INTERCEPT_DISTANCE,
                                plan.interceptDistance() + (random.nextDouble() - 0.5D) * 6.0D)
                );
                side = (random.nextDouble() - 0.5D) * 10.0D;
            } else if (sector == BoatSpawnSector.LEFT || sector == BoatSpawnSector.RIGHT) {
                ahead = Math.max(14.0D, Math.min(28.0D, plan.interceptDistance() * 0.75D)
                        + (random.nextDouble() - 0.5D) * 4.0D);
                double sideDistance = 8.0D + random.nextDouble() * 5.0D;
                side = sector == BoatSpawnSector.LEFT ? -sideDistance : sideDistance;
            } else {
                ahead = -(20.0D + random.nextDouble() * 8.0D);
                side = (random.nextDouble() - 0.5D) * 8.0D;
            }
            double offsetX = forward.x * ahead + lateral.x * side;
            double offsetZ = forward.z * ahead + lateral.z * side;
            double distance = Math.sqrt(offsetX * offsetX + offsetZ * offsetZ);
            // For example, 30 ahead and 5 to the side gives about 30.4 blocks and passes; a behind
            // point 28 back and 4 across gives about 28.3.
            if (distance < MIN_BOAT_SPAWN_DISTANCE || distance > MAX_BOAT_INTERCEPT_DISTANCE) {
                failedAttempts++;
                lastFailure = AquaticFailure.DISTANCE;
                continue;
            }
            int x = (int) Math.floor(player.getX() + offsetX);
            int z = (int) Math.floor(player.getZ() + offsetZ);
            if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
                failedAttempts++;
                lastFailure = AquaticFailure.UNLOADED_CHUNK;
                continue;
            }
            boolean foundWater = false;
            List<BlockPos> validPositions = new ArrayList<>();
            for (int y = maximumY; y >= minimumY; y--) {
                BlockPos candidate = new BlockPos(x, y, z);
                if (!level.getFluidState(candidate).is(FluidTags.WATER)) {
                    continue;
                }
                foundWater = true;
                // Guardian searches skip water outside deep ocean but still note that water was
                // found.
                if (deepOceanRequired && !level.getBiome(candidate).is(BiomeTags.IS_DEEP_OCEAN)) {
                    continue;
                }
                if (level.getBlockState(candidate).getCollisionShape(level, candidate).isEmpty()
                        && level.getBlockState(candidate.above()).getCollisionShape(level, candidate.above()).isEmpty()) {
                    validPositions.add(candidate);
                }
            }
            if (validPositions.isEmpty()) {
                failedAttempts++;
                // When deep ocean is required, a column with water but no usable block is reported
                // as a biome failure even if collision was the cause.
                lastFailure = foundWater && deepOceanRequired
                        ? AquaticFailure.BIOME
                        : foundWater ? AquaticFailure.COLLISION : AquaticFailure.NO_WATER;
                continue;
            }
            // Scoring mirrors the swimmer search, with 4 points more in the ahead sector.
            BlockPos candidate = validPositions.get(random.nextInt(validPositions.size()));
            int score = validPositions.size() * 2 + random.nextInt(3);
            if (level.getBiome(candidate).is(BiomeTags.IS_DEEP_OCEAN)) {
                score += 10;
            } else if (level.getBiome(candidate).is(BiomeTags.IS_OCEAN)) {
                score += 6;
            } else if (level.getBiome(candidate).is(BiomeTags.IS_RIVER)) {
                score -= 2;
            }
            if (sector == BoatSpawnSector.AHEAD) {
                score += 4;
            }
            if (score > bestScore) {
                bestPosition = candidate;
                bestScore = score;
            }
        }
        return new AquaticPositionSearch(bestPosition, failedAttempts, lastFailure, sector);
    }

    /**
     * Rejects a mob hitbox that overlaps the player or the boat they ride.
     */
    private static boolean intersectsPlayerOrBoat(Mob mob, ServerPlayer player) {
        if (mob.getBoundingBox().intersects(player.getBoundingBox())) {
            return true;
        }
        Entity vehicle = player.getVehicle();
        return vehicle instanceof AbstractBoat
                && mob.getBoundingBox().intersects(vehicle.getBoundingBox());
    }

    /**
     * Spawns one guardian for a boat group. It follows the drowned steps, but requires a boat
     * plan, searches only deep-ocean water and re-checks the biome at the final spot. A failed
     * re-check, biome included, is reported as COLLISION.
     */
    private static AquaticSpawnResult spawnAquaticGuardian(
            ServerLevel level,
            ServerPlayer player,
            DirectorRuntime runtime,
            BoatInterceptionPlan boatPlan,
            BoatSpawnSector requestedSector
    ) {
        // No plan is reported as a position failure; the global cap is reported as a limit
        // failure.
        if (boatPlan == null || safetyLimitReached(level.getServer(), player.getUUID())) {
            return AquaticSpawnResult.failed(
                    boatPlan == null ? SpawnResult.POSITION_FAILURE : SpawnResult.LIMIT_FAILURE,
                    0,
                    boatPlan == null ? AquaticFailure.NO_WATER : AquaticFailure.GLOBAL_LIMIT
            );
        }
        RandomSource random = level.getRandom();
        AquaticPositionSearch search = findBoatInterceptionPosition(
                level,
                player,
                random,
                boatPlan,
                requestedSector,
                true
        );
        if (search.position() == null) {
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts(),
                    search.failure()
            );
        }
        BlockPos position = search.position();
        Mob guardian = EntityTypes.GUARDIAN.create(level, EntitySpawnReason.EVENT);
        if (guardian == null) {
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.ENTITY_CREATION
            );
        }
        guardian.snapTo(
                position.getX() + 0.5D,
                position.getY(),
                position.getZ() + 0.5D,
                random.nextFloat() * 360.0F,
                0.0F
        );
        if (!level.hasChunkAt(position)
                || !level.getFluidState(position).is(FluidTags.WATER)
                || !level.getBiome(position).is(BiomeTags.IS_DEEP_OCEAN)
                || !level.noCollision(guardian)
                || intersectsPlayerOrBoat(guardian, player)) {
            guardian.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.COLLISION
            );
        }
        EventHooks.finalizeMobSpawn(
                guardian,
                level,
                level.getCurrentDifficultyAt(position),
                EntitySpawnReason.EVENT,
                null
        );
        if (guardian.isSpawnCancelled()) {
            guardian.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.CANCELLED
            );
        }
        // Marked aquatic, so the distant-boat cleanup and the nearby aquatic counts include
        // guardians.
        markAndProtect(guardian, runtime, player.getUUID(), true);
        if (!level.addFreshEntity(guardian)) {
            guardian.discard();
            return AquaticSpawnResult.failed(
                    SpawnResult.POSITION_FAILURE,
                    search.failedAttempts() + 1,
                    AquaticFailure.INSERTION
            );
        }
        reconcileMob(guardian, true);
        assignTargetAndNavigate(runtime, guardian, player);
        return AquaticSpawnResult.spawned(
                search.failedAttempts(),
                search.failure(),
                position,
                search.sector()
        );
    }

    /**
     * Spawns one phantom 10 to 16 blocks above a point within 4 blocks of the anchor, checking the
     * phantom caps first. With a boat plan, each try also needs open sky. It returns SPAWNED on
     * the first try that passes every check, and POSITION_FAILURE if none does.
     */
    private static SpawnResult spawnAquaticPhantom(
            ServerLevel level,
            ServerPlayer player,
            BlockPos groupBase,
            DirectorRuntime runtime,
            boolean boatInterception
    ) {
        if (groupBase == null || safetyLimitReached(level.getServer(), player.getUUID())) {
            return groupBase == null ? SpawnResult.POSITION_FAILURE : SpawnResult.LIMIT_FAILURE;
        }
        // The boat cap counts marked phantoms within 64 blocks; the swimmer cap is the phase's
        // limit on phantoms counted within HORDE_RADIUS.
        if (boatInterception
                ? markedPhantomsWithin(player, BOAT_SPECIAL_RADIUS) >= MAX_NEARBY_BOAT_PHANTOMS
                : localCounts(player).phantoms >= runtime.phase.maximumNearbyPhantoms()) {
            return SpawnResult.LIMIT_FAILURE;
        }
        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < BloodMoonBalance.POSITION_ATTEMPTS_PER_MOB; attempt++) {
            BlockPos position = groupBase.offset(
                    random.nextInt(9) - 4,
                    10 + random.nextInt(7),
                    random.nextInt(9) - 4
            );
            // The spot must be loaded, free of fluid and free of any collision shape.
            if (!level.hasChunkAt(position)
                    || (boatInterception && !level.canSeeSky(position))
                    || !level.getFluidState(position).isEmpty()
                    || !level.getBlockState(position).getCollisionShape(level, position).isEmpty()) {
                continue;
            }
            Entity entity = EntityTypes.PHANTOM.create(level, EntitySpawnReason.EVENT);
            if (!(entity instanceof Mob phantom)) {
                if (entity != null) {
                    entity.discard();
                }
                continue;
            }
            phantom.snapTo(
                    position.getX() + 0.5D,
                    position.getY(),
                    position.getZ() + 0.5D,
                    random.nextFloat() * 360.0F,
                    0.0F
            );
            // Unlike the water spawns, phantoms also pass the platform's spawn-position check.
            if (!level.noCollision(phantom)
                    || !EventHooks.checkSpawnPosition(phantom, level, EntitySpawnReason.EVENT)) {
                phantom.discard();
                continue;
            }
            EventHooks.finalizeMobSpawn(
                    phantom,
                    level,
                    level.getCurrentDifficultyAt(position),
                    EntitySpawnReason.EVENT,
                    null
            );
            if (phantom.isSpawnCancelled()) {
                phantom.discard();
                continue;
            }
            markAndProtect(phantom, runtime, player.getUUID(), true);
            if (!level.addFreshEntity(phantom)) {
                phantom.discard();
                continue;
            }
            reconcileMob(phantom, true);
            assignTargetAndNavigate(runtime, phantom, player);
            return SpawnResult.SPAWNED;
        }
        return SpawnResult.POSITION_FAILURE;
    }

    /**
     * Counts marked aquatic-tagged mobs within the radius, whatever their type.
     */
    private static int markedAquaticWithin(ServerPlayer player, double radius) {
        return (int) nearbyHostiles(player.level(), player, radius).stream()
                .filter(BloodMoonHordeDirector::isAquaticBloodMoonSpawn)
                .count();
    }

    /**
     * Counts marked drowned holding a trident in the main hand.
     */
    private static int markedTridentDrownedWithin(ServerPlayer player, double radius) {
        return (int) nearbyHostiles(player.level(), player, radius).stream()
                .filter(BloodMoonHordeDirector::isBloodMoonSpawn)
                .filter(mob -> mob instanceof Drowned)
                .filter(mob -> mob.getMainHandItem().getItem() == Items.TRIDENT)
                .count();
    }

    private static int markedPhantomsWithin(ServerPlayer player, double radius) {
        return (int) nearbyHostiles(player.level(), player, radius).stream()
                .filter(BloodMoonHordeDirector::isBloodMoonSpawn)
                .filter(mob -> mob.getType() == EntityTypes.PHANTOM)
                .count();
    }

    private static int markedGuardiansWithin(ServerPlayer player, double radius) {
        return (int) nearbyHostiles(player.level(), player, radius).stream()
                .filter(BloodMoonHordeDirector::isBloodMoonSpawn)
                .filter(mob -> mob.getType() == EntityTypes.GUARDIAN)
                .count();
    }

    /**
     * A horde mob counts as aquatic only if the aquatic spawn paths tagged it so.
     */
    private static boolean isAquaticBloodMoonSpawn(Mob mob) {
        return isBloodMoonSpawn(mob)
                && mob.getPersistentData().getBooleanOr(BLOOD_MOON_AQUATIC, false);
    }

    /**
     * Spawns a chosen final boss on command, only at threat 5 in the final siege and only with a
     * valid overworld player. It first removes every marked final boss in the overworld, and the
     * forced type also decides later automatic respawns.
     */
    static ForceBossResult forceBoss(MinecraftServer server, FinalBossType type) {
        DirectorRuntime runtime = RUNTIMES.get(server);
        if (runtime == null) {
            return ForceBossResult.inactive();
        }
        if (runtime.threat != BloodMoonThreatLevel.LEVEL_5
                || runtime.phase != BloodMoonPhase.FINAL_SIEGE) {
            return ForceBossResult.wrongPhase();
        }
        ServerPlayer player = firstValidPlayer(server);
        if (player == null) {
            return ForceBossResult.blocked();
        }
        // Kept until maintainFinalBoss sees a phase or threat outside the final siege at threat 5,
        // or a new event clears it.
        runtime.forcedBossType = type;
        removeMarkedFinalBosses(server.overworld(), runtime);
        ActiveWave wave = runtime.activeWave;
        // Clearing bossSpawned lets the new boss be recorded against the extreme wave. bossCounted
        // stays set, so generated is not raised twice.
        if (wave != null && wave.extreme) {
            wave.bossSpawned = false;
        }
        return spawnFinalBoss(server.overworld(), player, runtime, wave, type)
                ? ForceBossResult.spawned(type)
                : ForceBossResult.blocked();
    }

    /**
     * Makes sure an extreme wave has its boss. A tracked boss that is alive and marked is
     * recorded; otherwise one is spawned at the wave's player, of the forced type or the one
     * chosen by alternation.
     */
    private static void ensureFinalBoss(
            MinecraftServer server,
            DirectorRuntime runtime,
            ActiveWave wave
    ) {
        if (!wave.extreme || wave.bossSpawned) {
            return;
        }
        // Lookup by UUID in any dimension, so a boss that left the overworld is still found.
        Entity existing = runtime.finalBossId == null
                ? null
                : server.overworld().getEntityInAnyDimension(runtime.finalBossId);
        if (existing instanceof Mob mob
                && mob.isAlive()
                && isMarkedFinalBoss(mob)) {
            recordFinalBossForWave(wave, mob.getType());
            return;
        }
        runtime.finalBossId = null;
        ServerPlayer player = server.getPlayerList().getPlayer(wave.playerId);
        if (!isValidTargetPlayer(player)) {
            return;
        }
        FinalBossType type = runtime.forcedBossType != null
                ? runtime.forcedBossType
                : automaticFinalBoss(runtime.completedNaturalBloodMoons);
        spawnFinalBoss(server.overworld(), player, runtime, wave, type);
    }

    /**
     * Alternates by the count of completed natural blood moons: 0 gives the wither, 1 the dragon
     * and 2 the wither again. floorMod keeps a negative count inside 0 or 1.
     */
    private static FinalBossType automaticFinalBoss(int completedNaturalBloodMoons) {
        return Math.floorMod(completedNaturalBloodMoons, 2) == 0
                ? FinalBossType.WITHER
                : FinalBossType.DRAGON;
    }

    /**
     * Creates and places a final boss, tags it as marked, final and rewardless, and inserts it. On
     * success it stores the boss's id and type, aims it at the player and records it on an extreme
     * wave. It returns false, discarding the entity, when creation, placement or insertion fails.
     */
    private static boolean spawnFinalBoss(
            ServerLevel level,
            ServerPlayer player,
            DirectorRuntime runtime,
            ActiveWave wave,
            FinalBossType type
    ) {
        Object spawnedEntity = switch (type) {
            case WITHER -> EntityTypes.WITHER.create(level, EntitySpawnReason.EVENT);
            case DRAGON -> EntityTypes.ENDER_DRAGON.create(level, EntitySpawnReason.EVENT);
        };
        // create can return null or an unexpected entity; anything that is not a Mob is discarded
        // and reported as failure.
        if (!(spawnedEntity instanceof Mob mob)) {
            if (spawnedEntity instanceof Entity entity) {
                entity.discard();
            }
            return false;
        }

        RandomSource random = level.getRandom();
        // The wither spawns 3 blocks above a group base within a 135° sector around the player's
        // view, so it appears near the player but off to the side.
        if (mob instanceof WitherBoss wither) {
            BlockPos base = findGroupBase(
                    level,
                    player,
                    random,
                    viewAngle(player),
                    3.0D * Math.PI / 4.0D,
                    List.of()
            );
            if (base == null) {
                mob.discard();
                return false;
            }
            // Zero invulnerable ticks means the wither starts fighting at once instead of playing
            // its spawn charge-up.
            wither.setInvulnerableTicks(0);
            wither.snapTo(
                    base.getX() + 0.5D,
                    base.getY() + 3.0D,
                    base.getZ() + 0.5D,
                    random.nextFloat() * 360.0F,
                    0.0F
            );
        } else if (mob instanceof EnderDragon dragon) {
            // The dragon appears 48 blocks ahead along the flattened view, falling back to +x when
            // looking straight up or down.
            Vec3 view = player.getViewVector(1.0F);
            Vec3 horizontal = new Vec3(view.x, 0.0D, view.z);
            if (horizontal.lengthSqr() < 0.0001D) {
                horizontal = new Vec3(1.0D, 0.0D, 0.0D);
            } else {
                horizontal = horizontal.normalize();
            }
            double x = player.getX() + horizontal.x * 48.0D;
            double z = player.getZ() + horizontal.z * 48.0D;
            // Height is at least 32 above the player and 28 above sea level, capped 16 below the
            // world top. A player at y 70 with sea level 63 gives max(102, 91) = 102.
            double y = Math.min(level.getMaxY() - 16.0D,
                    Math.max(player.getY() + 32.0D, level.getSeaLevel() + 28.0D));
            // Detaching the dragon from any End fight and moving its fight origin to the player
            // keeps its phases centred on the overworld player.
            dragon.setDragonFight(null);
            dragon.setFightOrigin(player.blockPosition());
            dragon.snapTo(x, y, z, random.nextFloat() * 360.0F, 0.0F);
        } else {
            mob.discard();
            return false;
        }

        // Tagged before insertion so reconciliation recognizes the boss from its first pass.
        markAndProtect(mob, runtime, player.getUUID());
        mob.getPersistentData().putBoolean(BLOOD_MOON_FINAL_BOSS, true);
        mob.getPersistentData().putBoolean(BLOOD_MOON_NO_REWARD, true);
        if (!level.noCollision(mob) || !level.addFreshEntity(mob)) {
            mob.discard();
            return false;
        }
        // Tracking resets the far-distance counter that the dragon teleport uses.
        runtime.finalBossId = mob.getUUID();
        runtime.finalBossType = type;
        runtime.bossFarTicks = 0;
        if (mob instanceof WitherBoss wither) {
            wither.setTarget(player);
        } else if (mob instanceof EnderDragon dragon) {
            chargeDragonAt(dragon, player);
        }
        if (wave != null && wave.extreme) {
            recordFinalBossForWave(wave, mob.getType());
        }
        return true;
    }

    /**
     * Marks the wave's boss as present and, on the first call per wave only, counts it in
     * generated and in the composition.
     */
    private static void recordFinalBossForWave(ActiveWave wave, EntityType<?> type) {
        wave.bossSpawned = true;
        if (wave.bossCounted) {
            return;
        }
        wave.bossCounted = true;
        wave.generated++;
        Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
        wave.generatedComposition.merge(typeId.getPath(), 1, Integer::sum);
    }

    /**
     * Runs every 40 ticks. Outside threat 5's final siege it removes marked bosses and the forced
     * type. Otherwise it makes sure the extreme wave has a boss, drops tracking of a dead or
     * missing one, and keeps the living boss on the player. A dragon that stays more than 160
     * blocks away is pulled back ahead of the player.
     */
    private static void maintainFinalBoss(MinecraftServer server, DirectorRuntime runtime) {
        if (runtime.threat != BloodMoonThreatLevel.LEVEL_5
                || runtime.phase != BloodMoonPhase.FINAL_SIEGE) {
            removeMarkedFinalBosses(server.overworld(), runtime);
            runtime.forcedBossType = null;
            return;
        }

        // Lets a boss appear even while batch processing is paused, since that path also calls
        // ensureFinalBoss.
        if (runtime.activeWave != null
                && runtime.activeWave.extreme
                && !runtime.activeWave.bossSpawned) {
            ensureFinalBoss(server, runtime, runtime.activeWave);
        }

        if (runtime.finalBossId == null) {
            return;
        }
        Entity entity = server.overworld().getEntityInAnyDimension(runtime.finalBossId);
        if (!(entity instanceof Mob mob)
                || !mob.isAlive()
                || !isMarkedFinalBoss(mob)) {
            runtime.finalBossId = null;
            runtime.bossFarTicks = 0;
            return;
        }

        // Without a responsible player the first valid overworld player is used.
        ServerPlayer player = runtime.responsiblePlayer == null
                ? firstValidPlayer(server)
                : server.getPlayerList().getPlayer(runtime.responsiblePlayer);
        if (!isValidTargetPlayer(player)) {
            return;
        }

        if (mob instanceof WitherBoss wither) {
            wither.setTarget(player);
            return;
        }
        if (mob instanceof EnderDragon dragon) {
            // Keep the dragon detached from any End fight and charging the player.
            dragon.setDragonFight(null);
            dragon.setFightOrigin(player.blockPosition());
            chargeDragonAt(dragon, player);
            // 25,600 is 160 squared; coming back within 160 blocks resets the far counter.
            if (dragon.distanceToSqr(player) <= 25_600.0D) {
                runtime.bossFarTicks = 0;
                return;
            }
            // Each call adds 40 ticks, so five calls in a row out of range (200 ticks) trigger the
            // teleport.
            runtime.bossFarTicks += 40;
            if (runtime.bossFarTicks < 200) {
                return;
            }
            // The health ratio is taken before the teleport; a dragon with no maximum health
            // counts as full.
            float health = dragon.getMaxHealth() <= 0.0F
                    ? 1.0F
                    : dragon.getHealth() / dragon.getMaxHealth();
            Vec3 view = player.getViewVector(1.0F);
            Vec3 horizontal = new Vec3(view.x, 0.0D, view.z);
            horizontal = horizontal.lengthSqr() < 0.0001D
                    ? new Vec3(1.0D, 0.0D, 0.0D)
                    : horizontal.normalize();
            double y = Math.min(
                    server.overworld().getMaxY() - 16.0D,
                    Math.max(player.getY() + 32.0D, server.overworld().getSeaLevel() + 28.0D)
            );
            // Same placement as at spawn: 48 blocks ahead along the view, with the clamped height.
            dragon.teleportTo(
                    player.getX() + horizontal.x * 48.0D,
                    y,
                    player.getZ() + horizontal.z * 48.0D
            );
            // Health is put back to the same share of maximum, at least 1.
            dragon.setHealth(Math.clamp(health * dragon.getMaxHealth(), 1.0F, dragon.getMaxHealth()));
            chargeDragonAt(dragon, player);
            runtime.bossFarTicks = 0;
        }
    }

    /**
     * Switches the dragon to its charging phase and aims it 2 blocks above the player's feet.
     */
    private static void chargeDragonAt(EnderDragon dragon, ServerPlayer player) {
        dragon.getPhaseManager().setPhase(EnderDragonPhase.CHARGING_PLAYER);
        DragonChargePlayerPhase charge = (DragonChargePlayerPhase) dragon.getPhaseManager()
                .getPhase(EnderDragonPhase.CHARGING_PLAYER);
        charge.setTarget(player.position().add(0.0D, 2.0D, 0.0D));
    }

    /**
     * Discards every marked final boss in the level, not just the tracked one, and clears all boss
     * tracking.
     */
    private static void removeMarkedFinalBosses(ServerLevel level, DirectorRuntime runtime) {
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof Mob mob && isMarkedFinalBoss(mob)) {
                mob.discard();
            }
        }
        runtime.finalBossId = null;
        runtime.finalBossType = null;
        runtime.bossFarTicks = 0;
    }

    /**
     * Starts at most one wave per call: the lowest index whose time offset has passed and that the
     * saved data has not marked started.
     */
    private static void startNextDueWave(
            MinecraftServer server,
            DirectorRuntime runtime,
            BloodMoonSavedData data,
            int phaseElapsedTicks
    ) {
        for (int index = 0; index < runtime.phase.waveCount(); index++) {
            if (phaseElapsedTicks >= runtime.phase.waveOffsetTicks(index)
                    && !data.hasWaveStarted(runtime.eventKey, runtime.phase, index)) {
                startWave(server, runtime, data, runtime.phase, index);
                return;
            }
        }
    }

    /**
     * Returns the lowest unstarted wave index of the phase, or -1 when every wave has started.
     */
    private static int nextUnstartedWave(BloodMoonSavedData data, long eventKey, BloodMoonPhase phase) {
        for (int index = 0; index < phase.waveCount(); index++) {
            if (!data.hasWaveStarted(eventKey, phase, index)) {
                return index;
            }
        }
        return -1;
    }

    /**
     * Starts a wave only after the saved data grants the claim, so the same wave index cannot
     * start twice within one event. The first valid overworld player becomes the wave's target.
     */
    private static ActiveWave startWave(
            MinecraftServer server,
            DirectorRuntime runtime,
            BloodMoonSavedData data,
            BloodMoonPhase phase,
            int waveIndex
    ) {
        ServerPlayer player = firstValidPlayer(server);
        if (player == null || !data.claimWave(runtime.eventKey, phase, waveIndex)) {
            return null;
        }
        return createWave(server, runtime, phase, waveIndex, player, true, true);
    }

    /**
     * Builds an active wave. It sets a target size and number of fronts, plans the composition and
     * splits it into fronts, finds a separated base for each front around the player's view, and
     * stores the wave as active. The first batch is due at once.
     */
    private static ActiveWave createWave(
            MinecraftServer server,
            DirectorRuntime runtime,
            BloodMoonPhase phase,
            int waveIndex,
            ServerPlayer player,
            boolean announce,
            boolean resetPursuit
    ) {
        RandomSource random = player.level().getRandom();
        boolean extreme = isExtremeWave(runtime.threat, phase, waveIndex);
        int min = runtime.threat.minimumWaveTarget(phase);
        int max = runtime.threat.maximumWaveTarget(phase);
        // Normal targets are a random count between the threat's bounds times the horde
        // multiplier. For example, bounds 4 and 6 with a multiplier of 3 give 12, 15 or 18.
        int target = extreme
                ? BloodMoonBalance.EXTREME_MINIMUM_TARGET + random.nextInt(BloodMoonBalance.EXTREME_MAXIMUM_TARGET - BloodMoonBalance.EXTREME_MINIMUM_TARGET + 1)
                : (min + random.nextInt(max - min + 1)) * BloodMoonBalance.HORDE_TARGET_MULTIPLIER;
        // Extreme waves use 10 to 14 fronts.
        int minGroups = extreme ? 10 : runtime.threat.minimumFronts();
        int maxGroups = extreme ? 14 : runtime.threat.maximumFronts();
        int groupCount = minGroups + random.nextInt(maxGroups - minGroups + 1);
        // Only extreme waves limit the first advance; otherwise it equals the target and every
        // planned mob goes into the timed batches.
        int firstAdvance = extreme ? BloodMoonBalance.EXTREME_FIRST_ADVANCE_MINIMUM + random.nextInt(BloodMoonBalance.EXTREME_FIRST_ADVANCE_MAXIMUM - BloodMoonBalance.EXTREME_FIRST_ADVANCE_MINIMUM + 1) : target;
        LocalCounts local = localCounts(player);
        // One slot is held back in extreme waves for the final boss, which recordFinalBossForWave
        // counts.
        int compositionTarget = extreme ? target - 1 : target;
        List<EntityType<? extends Mob>> composition = planComposition(
                runtime.threat, phase, compositionTarget, random, local
        );
        List<List<EntityType<? extends Mob>>> plan = distributeGroups(
                runtime.threat, phase, composition, groupCount
        );

        double baseAngle = viewAngle(player);
        // Fronts fan out evenly from the view angle, so 5 fronts sit 72° apart.
        double sector = Math.PI * 2.0D / plan.size();
        // Bases must stay clear of the previous wave's bases as well as of each other.
        List<BlockPos> usedBases = new ArrayList<>(runtime.previousWaveBases);
        List<BlockPos> waveBases = new ArrayList<>();
        List<WaveGroup> groups = new ArrayList<>();
        for (int index = 0; index < plan.size(); index++) {
            BlockPos base = findGroupBase(
                    player.level(), player, random, baseAngle + index * sector, sector, usedBases
            );
            if (base != null) {
                usedBases.add(base);
                waveBases.add(base);
            }
            // A front with no base still keeps its mobs; each of them then fails with a position
            // failure and goes into recovery.
            groups.add(new WaveGroup(base, plan.get(index)));
        }
        // This wave's bases become the ones the next wave avoids.
        runtime.previousWaveBases.clear();
        runtime.previousWaveBases.addAll(waveBases);

        ActiveWave wave = new ActiveWave(
                runtime.threat, phase, waveIndex, target, player.getUUID(), groups, waveBases,
                baseAngle, server.getTickCount(), extreme, firstAdvance
        );
        runtime.activeWave = wave;
        runtime.currentWaveNumber = waveIndex + 1;
        // The wave's player becomes the responsible player.
        runtime.responsiblePlayer = player.getUUID();
        runtime.playerGenerations.putIfAbsent(player.getUUID(), 0);
        runtime.lastBatchPosition = player.position();
        resetAquaticWave(runtime);
        // A replacement wave keeps the pursuit quota and direction already used.
        if (resetPursuit) {
            runtime.pursuitGroupsThisWave = 0;
            runtime.pursuitDirectionIndex = 0;
            runtime.pursuitBases.clear();
            runtime.nextPursuitCheckTick = server.getTickCount() + BloodMoonBalance.PURSUIT_CHECK_TICKS;
        }
        if (announce) {
            announceWave(player, waveIndex + 1, phase.waveCount());
        }
        updateBossbar(server, runtime);
        return wave;
    }

    /**
     * The last wave of the final siege at threat 5 is the extreme wave.
     */
    private static boolean isExtremeWave(
            BloodMoonThreatLevel threat,
            BloodMoonPhase phase,
            int waveIndex
    ) {
        return threat == BloodMoonThreatLevel.LEVEL_5
                && phase == BloodMoonPhase.FINAL_SIEGE
                && waveIndex == phase.waveCount() - 1;
    }

    /**
     * Builds a wave's mob list. Tiered guaranteed species come first, then nether mobs up to a
     * drawn share of the target at threat 4 and above, then weighted random picks. Each species is
     * capped at 30% of the target at threat 5 and 35% below it, and caps on nearby evokers,
     * phantoms and ravagers apply. Guaranteed entries skip the species cap and the target.
     */
    private static List<EntityType<? extends Mob>> planComposition(
            BloodMoonThreatLevel threat,
            BloodMoonPhase phase,
            int target,
            RandomSource random,
            LocalCounts local
    ) {
        List<EntityType<? extends Mob>> composition = new ArrayList<>();
        // For example, a target of 40 at threat 5 allows at most floor(12.0) = 12 of any one
        // species.
        double dominantShare = threat == BloodMoonThreatLevel.LEVEL_5 ? 0.30D : 0.35D;
        int maximumSpecies = Math.max(1, (int) Math.floor(target * dominantShare));

        addGuaranteed(composition, EntityTypes.ZOMBIE, 1);
        addGuaranteed(composition, EntityTypes.SKELETON, 1);
        addGuaranteed(composition, EntityTypes.SPIDER, 1);
        addGuaranteed(composition, EntityTypes.CREEPER, 1);

        // Tiers need both the threat number and the phase number to reach the tier, except the
        // final-siege tier, which needs threat 3 and above.
        if (threat.number() >= 2 && phase.number() >= 2) {
            addGuaranteed(composition, EntityTypes.HUSK, 1);
            addGuaranteed(composition, EntityTypes.STRAY, 1);
            addGuaranteed(composition, EntityTypes.CAVE_SPIDER, 1);
            addGuaranteed(composition, EntityTypes.WITCH, 1);
            addIfAllowed(composition, EntityTypes.PHANTOM, phase, threat, local, maximumSpecies);
        }
        if (threat.number() >= 3 && phase.number() >= 3) {
            addGuaranteed(composition, EntityTypes.PILLAGER, 2);
            addGuaranteed(composition, EntityTypes.VINDICATOR, 1);
            addGuaranteed(composition, EntityTypes.WITCH, 1);
            addIfAllowed(composition, EntityTypes.EVOKER, phase, threat, local, maximumSpecies);
        }
        if (threat.number() >= 3 && phase == BloodMoonPhase.FINAL_SIEGE) {
            addIfAllowed(composition, EntityTypes.PHANTOM, phase, threat, local, maximumSpecies);
            addIfAllowed(composition, EntityTypes.RAVAGER, phase, threat, local, maximumSpecies);
        }
        // Below threat 4 the nether quota stays 0, so no nether mob is planned.
        int guaranteedNether = 0;
        if (threat.number() >= 4) {
            addGuaranteed(composition, EntityTypes.BLAZE, threat == BloodMoonThreatLevel.LEVEL_5 ? 2 : 1);
            addGuaranteed(composition, EntityTypes.GHAST, 1);
            // The nether share is drawn between the threat's lower and upper share. A draw of 0.25
            // with a target of 40 gives 10 nether mobs, and the result is at least 2.
            double netherAllocationShare = threat.netherShare() + random.nextDouble()
                    * (threat.maximumNetherShare() - threat.netherShare());
            guaranteedNether = Math.max(2, (int) Math.round(target * netherAllocationShare));
        }
        List<EntityType<? extends Mob>> netherPool = netherPool(threat);
        // Guaranteed blazes and ghasts already count toward the quota.
        int netherCount = (int) composition.stream().filter(BloodMoonHordeDirector::isNetherInvasionType).count();
        // Up to 40 draws per required nether mob before giving up.
        int netherSafety = Math.max(1, guaranteedNether * 40);
        while (netherCount < guaranteedNether && composition.size() < target && netherSafety-- > 0) {
            EntityType<? extends Mob> candidate =
                    netherPool.get(random.nextInt(netherPool.size()));
            if (countType(composition, candidate) < maximumSpecies
                    && withinPlanLimit(composition, candidate, phase, threat, local)) {
                composition.add(candidate);
                netherCount++;
            }
        }

        // The general fill is capped at 50 draws per target slot.
        List<EntityType<? extends Mob>> pool = weightedPool(threat, phase);
        int safety = target * 50;
        while (composition.size() < target && safety-- > 0) {
            EntityType<? extends Mob> candidate = pool.get(random.nextInt(pool.size()));
            if (countType(composition, candidate) < maximumSpecies
                    && withinPlanLimit(composition, candidate, phase, threat, local)) {
                composition.add(candidate);
            }
        }
        // Any shortfall is filled by cycling zombie, skeleton, spider and creeper while each stays
        // under the species cap.
        while (composition.size() < target) {
            for (EntityType<? extends Mob> fallback : List.of(EntityTypes.ZOMBIE, EntityTypes.SKELETON,
                    EntityTypes.SPIDER, EntityTypes.CREEPER)) {
                if (composition.size() < target && countType(composition, fallback) < maximumSpecies) {
                    composition.add(fallback);
                }
            }
        }
        return composition;
    }

    private static void addGuaranteed(
            List<EntityType<? extends Mob>> composition,
            EntityType<? extends Mob> type,
            int amount
    ) {
        for (int index = 0; index < amount; index++) {
            composition.add(type);
        }
    }

    /**
     * Adds one of the type only if it stays under the species cap and the nearby caps.
     */
    private static void addIfAllowed(
            List<EntityType<? extends Mob>> composition,
            EntityType<? extends Mob> type,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threat,
            LocalCounts local,
            int maximumSpecies
    ) {
        if (countType(composition, type) < maximumSpecies
                && withinPlanLimit(composition, type, phase, threat, local)) {
            composition.add(type);
        }
    }

    /**
     * Duplicates set the weights: zombies 3, skeletons 2, spiders 2 and a creeper 1, with more
     * species added by threat and phase.
     */
    private static List<EntityType<? extends Mob>> weightedPool(
            BloodMoonThreatLevel threat,
            BloodMoonPhase phase
    ) {
        List<EntityType<? extends Mob>> pool = new ArrayList<>(List.of(
                EntityTypes.ZOMBIE, EntityTypes.ZOMBIE, EntityTypes.ZOMBIE,
                EntityTypes.SKELETON, EntityTypes.SKELETON,
                EntityTypes.SPIDER, EntityTypes.SPIDER,
                EntityTypes.CREEPER
        ));
        // At threat 3 and above in phase 3 and later, phantoms get a second entry from the block
        // further down.
        if (threat.number() >= 2) {
            pool.addAll(List.of(EntityTypes.HUSK, EntityTypes.STRAY,
                    EntityTypes.CAVE_SPIDER, EntityTypes.WITCH));
            if (phase.number() >= 3) {
                pool.add(EntityTypes.PHANTOM);
            }
        }
        if (threat.number() >= 3) {
            pool.addAll(List.of(EntityTypes.PILLAGER, EntityTypes.PILLAGER,
                    EntityTypes.VINDICATOR, EntityTypes.WITCH));
            if (phase.number() >= 3) {
                pool.add(EntityTypes.EVOKER);
                pool.add(EntityTypes.PHANTOM);
            }
            if (phase == BloodMoonPhase.FINAL_SIEGE) {
                pool.add(EntityTypes.RAVAGER);
            }
        }
        return pool;
    }

    /**
     * Weighted nether pool; threat 5 adds one more wither skeleton, zombified piglin and blaze.
     */
    private static List<EntityType<? extends Mob>> netherPool(BloodMoonThreatLevel threat) {
        List<EntityType<? extends Mob>> pool = new ArrayList<>(List.of(
                EntityTypes.WITHER_SKELETON, EntityTypes.WITHER_SKELETON,
                EntityTypes.MAGMA_CUBE, EntityTypes.MAGMA_CUBE,
                EntityTypes.ZOMBIFIED_PIGLIN, EntityTypes.ZOMBIFIED_PIGLIN,
                EntityTypes.BLAZE,
                EntityTypes.GHAST
        ));
        if (threat == BloodMoonThreatLevel.LEVEL_5) {
            pool.add(EntityTypes.WITHER_SKELETON);
            pool.add(EntityTypes.ZOMBIFIED_PIGLIN);
            pool.add(EntityTypes.BLAZE);
        }
        return pool;
    }

    /**
     * For evokers, phantoms and ravagers, nearby ones plus those already planned must stay below
     * the phase cap. With a cap of 3, 1 nearby and 1 planned, one more is allowed. Other types are
     * not limited here.
     */
    private static boolean withinPlanLimit(
            List<EntityType<? extends Mob>> composition,
            EntityType<? extends Mob> type,
            BloodMoonPhase phase,
            BloodMoonThreatLevel threat,
            LocalCounts local
    ) {
        if (type == EntityTypes.EVOKER) {
            return local.evokers + countType(composition, type) < phase.maximumNearbyEvokers();
        }
        if (type == EntityTypes.PHANTOM) {
            return local.phantoms + countType(composition, type) < phase.maximumNearbyPhantoms();
        }
        if (type == EntityTypes.RAVAGER) {
            return local.ravagers + countType(composition, type) < phase.maximumNearbyRavagers();
        }
        return true;
    }

    /**
     * Looks up the nearby count by registry path; a species not nearby counts 0.
     */
    private static int localTypeCount(LocalCounts local, EntityType<? extends Mob> type) {
        return local.species.getOrDefault(BuiltInRegistries.ENTITY_TYPE.getKey(type).getPath(), 0);
    }

    private static int countType(List<EntityType<? extends Mob>> composition, EntityType<? extends Mob> type) {
        return (int) composition.stream().filter(candidate -> candidate == type).count();
    }

    /**
     * Splits the mob list into fronts. Nether mobs go round-robin to the first two fronts at
     * threat 4 and the first three at threat 5. In the final siege undead, raiders, and creepers
     * and spiders are packed onto set fronts; everything else is spread round-robin. Empty fronts
     * are then dropped.
     */
    private static List<List<EntityType<? extends Mob>>> distributeGroups(
            BloodMoonThreatLevel threat,
            BloodMoonPhase phase,
            List<EntityType<? extends Mob>> composition,
            int groupCount
    ) {
        List<List<EntityType<? extends Mob>>> groups = new ArrayList<>();
        for (int index = 0; index < groupCount; index++) {
            groups.add(new ArrayList<>());
        }
        int netherRound = 0;
        int dedicatedNetherGroups = threat == BloodMoonThreatLevel.LEVEL_5
                ? Math.min(3, groupCount)
                : threat == BloodMoonThreatLevel.LEVEL_4
                ? Math.min(2, groupCount)
                : 0;
        // At threat 4 and above the round-robin starts after the nether fronts, so the first
        // overworld mobs go elsewhere.
        int round = threat.number() >= 4 ? dedicatedNetherGroups : 0;
        for (EntityType<? extends Mob> type : composition) {
            // Nether types reach this loop only at threat 4 and above, where dedicatedNetherGroups
            // is at least 1 whenever there are fronts; the modulo depends on that.
            if (isNetherInvasionType(type)) {
                int targetGroup = netherRound++ % dedicatedNetherGroups;
                // Inserted at the front of the list so nether mobs are released in the earliest
                // batches.
                groups.get(targetGroup).add(0, type);
                continue;
            }
            int targetGroup;
            // At threat 5 in the final siege, undead gather on the fifth front, or on the last
            // front when there are fewer.
            if (threat == BloodMoonThreatLevel.LEVEL_5
                    && phase == BloodMoonPhase.FINAL_SIEGE
                    && isOverworldUndeadType(type)) {
                targetGroup = Math.min(4, groupCount - 1);
            } else if (phase == BloodMoonPhase.FINAL_SIEGE && isRaiderType(type)) {
                targetGroup = Math.min(2, groupCount - 1);
            } else if (phase == BloodMoonPhase.FINAL_SIEGE && isExplosiveOrSpiderType(type)) {
                targetGroup = Math.min(3, groupCount - 1);
            } else {
                targetGroup = round++ % groupCount;
            }
            groups.get(targetGroup).add(type);
        }
        // Dropping empty fronts shifts the indices, so the plan can hold fewer fronts than
        // groupCount.
        groups.removeIf(List::isEmpty);
        return groups;
    }

    private static boolean isOverworldUndeadType(EntityType<? extends Mob> type) {
        return type == EntityTypes.ZOMBIE
                || type == EntityTypes.SKELETON
                || type == EntityTypes.HUSK
                || type == EntityTypes.STRAY;
    }

    private static boolean isRaiderType(EntityType<? extends Mob> type) {
        return type == EntityTypes.PILLAGER
                || type == EntityTypes.VINDICATOR
                || type == EntityTypes.EVOKER
                || type == EntityTypes.RAVAGER
                || type == EntityTypes.WITCH;
    }

    private static boolean isExplosiveOrSpiderType(EntityType<? extends Mob> type) {
        return type == EntityTypes.CREEPER
                || type == EntityTypes.SPIDER
                || type == EntityTypes.CAVE_SPIDER;
    }

    private static boolean isNetherInvasionType(EntityType<?> type) {
        return type == EntityTypes.WITHER_SKELETON
                || type == EntityTypes.MAGMA_CUBE
                || type == EntityTypes.ZOMBIFIED_PIGLIN
                || type == EntityTypes.BLAZE
                || type == EntityTypes.GHAST;
    }

    /**
     * Releases the next timed batch of the active wave. It ends the wave if its player is invalid
     * or the phase moved on, makes sure the extreme boss exists, pauses under the safety caps and
     * re-plans bases if the player moved. Once the initial batches are used up it hands over to
     * recovery.
     */
    private static void processWaveBatch(MinecraftServer server, DirectorRuntime runtime) {
        ActiveWave wave = runtime.activeWave;
        ServerPlayer player = server.getPlayerList().getPlayer(wave.playerId);
        if (!isValidTargetPlayer(player) || runtime.phase != wave.phase) {
            finishWave(runtime, wave);
            return;
        }
        // Runs before the safety pause so the boss can appear even while batches are paused.
        if (wave.extreme && !wave.bossSpawned) {
            ensureFinalBoss(server, runtime, wave);
        }
        if (pauseForSafety(server, wave, player)) {
            return;
        }
        // Re-plans the bases before spawning, so a player who has moved far is not attacked from
        // stale fronts.
        refreshPendingBases(runtime, wave, player);

        if (wave.nextBatchIndex >= wave.initialBatches.size()) {
            processRecoveryBatch(server, runtime, wave, player);
            return;
        }

        List<WaveBatchGroup> batch = wave.initialBatches.get(wave.nextBatchIndex++);
        for (WaveBatchGroup plannedGroup : batch) {
            WaveGroup group = wave.groups.get(plannedGroup.frontIndex());
            int before = wave.generated;
            for (EntityType<? extends Mob> type : plannedGroup.types()) {
                SpawnResult result = spawnHordeMob(
                        player.level(),
                        player,
                        group.base,
                        type,
                        runtime,
                        wave.phase
                );
                wave.record(type, result);
                // Failed mobs join the end of the recovery queue and are tried again later.
                if (!result.spawned) {
                    wave.recoveryQueue.add(type);
                }
            }
            // A front counts as used once, the first time any of its mobs spawns.
            if (wave.generated > before && !wave.usedFronts[plannedGroup.frontIndex()]) {
                wave.usedFronts[plannedGroup.frontIndex()] = true;
                wave.usedGroups++;
            }
        }
        // The batch position is what refreshPendingBases measures movement from.
        runtime.lastBatchPosition = player.position();
        // Extreme waves release a batch every 5 ticks; others use the threat's interval.
        wave.nextBatchTick = server.getTickCount() + (wave.extreme
                ? 5
                : wave.threat.initialBatchIntervalTicks());
        if (wave.nextBatchIndex >= wave.initialBatches.size()) {
            scheduleRecoveryOrFinish(server, runtime, wave);
        }
    }

    /**
     * When the player has moved at least MOVEMENT_REPLAN_DISTANCE horizontally since the last
     * batch, it recomputes every front's base around the current view. The wave's and runtime's
     * base lists are replaced, and fronts without a new base get null.
     */
    private static void refreshPendingBases(
            DirectorRuntime runtime,
            ActiveWave wave,
            ServerPlayer player
    ) {
        if (runtime.lastBatchPosition == null
                || horizontalDistance(runtime.lastBatchPosition, player.position()) < BloodMoonBalance.MOVEMENT_REPLAN_DISTANCE) {
            return;
        }
        List<BlockPos> usedBases = new ArrayList<>(runtime.previousWaveBases);
        List<BlockPos> waveBases = new ArrayList<>();
        wave.baseAngle = viewAngle(player);
        // Math.max keeps the division finite for a wave without fronts.
        double sector = Math.PI * 2.0D / Math.max(1, wave.groups.size());
        RandomSource random = player.level().getRandom();
        for (int index = 0; index < wave.groups.size(); index++) {
            WaveGroup group = wave.groups.get(index);
            BlockPos base = findGroupBase(
                    player.level(),
                    player,
                    random,
                    wave.baseAngle + index * sector,
                    sector,
                    usedBases
            );
            if (base != null) {
                usedBases.add(base);
                waveBases.add(base);
            }
            wave.groups.set(index, new WaveGroup(base, group.types));
        }
        // Recovery batches then avoid the new bases instead of the old ones.
        wave.usedBases.clear();
        wave.usedBases.addAll(waveBases);
        runtime.previousWaveBases.clear();
        runtime.previousWaveBases.addAll(waveBases);
    }

    private static double horizontalDistance(Vec3 first, Vec3 second) {
        double x = first.x - second.x;
        double z = first.z - second.z;
        return Math.sqrt(x * x + z * z);
    }

    /**
     * Bearing of the view in the x–z plane as atan2(z, x), matching the cos/sin placement used by
     * baseAt and the searches.
     */
    private static double viewAngle(ServerPlayer player) {
        Vec3 view = player.getViewVector(1.0F);
        return Math.atan2(view.z, view.x);
    }

    /**
     * Called after the last initial batch. It finishes a complete wave, otherwise marks the wave
     * suspended if the caps are already reached, and schedules the first recovery batch.
     */
    private static void scheduleRecoveryOrFinish(
            MinecraftServer server,
            DirectorRuntime runtime,
            ActiveWave wave
    ) {
        if (isWaveFullyGenerated(wave)) {
            finishWave(runtime, wave);
            return;
        }
        ServerPlayer player = server.getPlayerList().getPlayer(wave.playerId);
        if (player != null && safetyLimitReached(server, wave.playerId)) {
            wave.safetySuspended = true;
        }
        wave.nextBatchTick = server.getTickCount() + (wave.extreme ? BloodMoonBalance.EXTREME_RECOVERY_INTERVAL_TICKS : BloodMoonBalance.RECOVERY_INTERVAL_TICKS);
    }

    /**
     * A wave is complete when generated reaches target, the recovery queue is empty and, for an
     * extreme wave, the boss is present.
     */
    private static boolean isWaveFullyGenerated(ActiveWave wave) {
        return wave.generated >= wave.target
                && wave.recoveryQueue.isEmpty()
                && (!wave.extreme || wave.bossSpawned);
    }

    /**
     * Retries queued mobs toward the side of the player with the fewest marked mobs. The batch
     * size is bounded by the queue; mobs that fail again go to the back of the queue. An empty
     * queue on an incomplete wave waits 10 ticks, for example until an extreme wave's boss
     * appears.
     */
    private static void processRecoveryBatch(
            MinecraftServer server,
            DirectorRuntime runtime,
            ActiveWave wave,
            ServerPlayer player
    ) {
        if (isWaveFullyGenerated(wave)) {
            finishWave(runtime, wave);
            return;
        }
        if (wave.recoveryQueue.isEmpty()) {
            wave.nextBatchTick = server.getTickCount() + 10;
            return;
        }
        if (pauseForSafety(server, wave, player)) {
            return;
        }

        wave.recoveryBatches++;
        // Extreme batches take a random size between the extreme bounds; normal batches take
        // MAX_RECOVERY_MOBS_PER_BATCH.
        int amount = Math.min(
                wave.extreme
                        ? BloodMoonBalance.EXTREME_RECOVERY_MINIMUM + player.level().getRandom().nextInt(BloodMoonBalance.EXTREME_RECOVERY_MAXIMUM - BloodMoonBalance.EXTREME_RECOVERY_MINIMUM + 1)
                        : BloodMoonBalance.MAX_RECOVERY_MOBS_PER_BATCH,
                wave.recoveryQueue.size()
        );
        double sector = Math.PI * 2.0D / Math.max(1, wave.groups.size());
        wave.baseAngle = viewAngle(player);
        LocalCounts localCounts = localCountsForSpawn(runtime, player);
        // Quadrants in the same order and orientation as localCounts: front, right, back, left.
        int[] localSectorCounts = {
                localCounts.front,
                localCounts.right,
                localCounts.back,
                localCounts.left
        };
        int selectedSector = 0;
        // Ties keep the earlier quadrant, so front wins a tie.
        for (int index = 1; index < localSectorCounts.length; index++) {
            if (localSectorCounts[index] < localSectorCounts[selectedSector]) {
                selectedSector = index;
            }
        }
        // The chosen quadrant's offset from the view, plus random jitter of half a front sector
        // either way.
        double[] sectorAngles = {0.0D, Math.PI / 2.0D, Math.PI, -Math.PI / 2.0D};
        double recoveryAngle = wave.baseAngle
                + sectorAngles[selectedSector]
                + (player.level().getRandom().nextDouble() - 0.5D) * sector;
        BlockPos base = findGroupBase(
                player.level(),
                player,
                player.level().getRandom(),
                recoveryAngle,
                sector,
                wave.usedBases
        );
        if (base != null) {
            wave.usedBases.add(base);
            // Only the most recent bases are kept, up to the threat's maximum number of fronts,
            // with the oldest dropped first.
            while (wave.usedBases.size() > wave.threat.maximumFronts()) {
                wave.usedBases.remove(0);
            }
        }

        List<EntityType<? extends Mob>> retry = new ArrayList<>();
        for (int index = 0; index < amount; index++) {
            EntityType<? extends Mob> type = wave.recoveryQueue.removeFirst();
            SpawnResult result = spawnHordeMob(
                    player.level(),
                    player,
                    base,
                    type,
                    runtime,
                    wave.phase
            );
            wave.record(type, result);
            if (!result.spawned) {
                retry.add(type);
            }
        }
        // Re-queued at the end, so other waiting mobs are tried first next time.
        wave.recoveryQueue.addAll(retry);
        runtime.lastBatchPosition = player.position();
        if (isWaveFullyGenerated(wave)) {
            finishWave(runtime, wave);
            return;
        }
        if (safetyLimitReached(server, wave.playerId)) {
            wave.safetySuspended = true;
        }
        wave.nextBatchTick = server.getTickCount() + (wave.extreme ? BloodMoonBalance.EXTREME_RECOVERY_INTERVAL_TICKS : BloodMoonBalance.RECOVERY_INTERVAL_TICKS);
    }

    /**
     * Decides whether batches wait, with hysteresis. A normal wave pauses at the marked limit or
     * the hard hostile limit, and once paused resumes only below 85% of the marked limit: a limit
     * of 60 resumes at 50 or fewer. Extreme waves ignore the hostile limit and resume below the
     * full marked limit. Paused waves check again after 5 (extreme) or 20 ticks.
     */
    private static boolean pauseForSafety(
            MinecraftServer server,
            ActiveWave wave,
            ServerPlayer player
    ) {
        LocalCounts local = localCounts(player);
        int markedLimit = wave.extreme ? BloodMoonBalance.EXTREME_MARKED_LIMIT : wave.threat.markedLimit();
        boolean normalHostileLimit = !wave.extreme && local.total >= BloodMoonBalance.HARD_HOSTILE_LIMIT;
        if (wave.safetySuspended) {
            int resumeMarkedLimit = wave.extreme
                    ? markedLimit
                    : (int) Math.floor(markedLimit * 0.85D);
            if (local.marked >= resumeMarkedLimit || normalHostileLimit) {
                wave.nextBatchTick = server.getTickCount() + (wave.extreme ? 5 : 20);
                return true;
            }
            wave.safetySuspended = false;
        }
        if (!normalHostileLimit && local.marked < markedLimit) {
            return false;
        }
        wave.safetySuspended = true;
        wave.nextBatchTick = server.getTickCount() + (wave.extreme ? 5 : 20);
        return true;
    }

    /**
     * Keeps the wave's statistics and retirements for debug output and clears the active wave so
     * startNextDueWave can run.
     */
    private static void finishWave(DirectorRuntime runtime, ActiveWave wave) {
        runtime.lastStats = wave.toStats();
        runtime.lastRetired = wave.retired + runtime.abandonedMobCount;
        runtime.activeWave = null;
    }

    /**
     * True when the player is offline or the area around them is at the caps. Without a runtime
     * the level-1 marked limit is used.
     */
    private static boolean safetyLimitReached(MinecraftServer server, UUID playerId) {
        ServerPlayer player = server.getPlayerList().getPlayer(playerId);
        if (player == null) {
            return true;
        }
        DirectorRuntime runtime = RUNTIMES.get(server);
        boolean extreme = runtime != null
                && runtime.activeWave != null
                && runtime.activeWave.extreme;
        int markedLimit = extreme
                ? BloodMoonBalance.EXTREME_MARKED_LIMIT
                : runtime == null ? BloodMoonThreatLevel.LEVEL_1.markedLimit() : runtime.threat.markedLimit();
        LocalCounts local = localCounts(player);
        return (!extreme && local.total >= BloodMoonBalance.HARD_HOSTILE_LIMIT) || local.marked >= markedLimit;
    }

    /**
     * Spawns one horde mob near a front's base. It checks the per-player caps first, then up to
     * POSITION_ATTEMPTS_PER_MOB surface spots, and requires a dry, collision-free spot that passes
     * the platform checks. It returns LIMIT_FAILURE when a cap blocks it, or POSITION_FAILURE when
     * there is no base or no try succeeds.
     */
    private static SpawnResult spawnHordeMob(
            ServerLevel level,
            ServerPlayer player,
            BlockPos groupBase,
            EntityType<? extends Mob> type,
            DirectorRuntime runtime,
            BloodMoonPhase phase
    ) {
        if (groupBase == null) {
            return SpawnResult.POSITION_FAILURE;
        }
        // Counts are cached per tick and raised by each spawn, so the mobs of one batch on the
        // same tick see each other.
        LocalCounts local = localCountsForSpawn(runtime, player);
        boolean extreme = runtime.activeWave != null && runtime.activeWave.extreme;
        int markedLimit = extreme ? BloodMoonBalance.EXTREME_MARKED_LIMIT : runtime.threat.markedLimit();
        // Per-type nether caps near the player, higher at threat 5.
        int witherSkeletonLimit = runtime.threat == BloodMoonThreatLevel.LEVEL_5 ? 24 : 16;
        int zombifiedPiglinLimit = runtime.threat == BloodMoonThreatLevel.LEVEL_5 ? 28 : 20;
        int blazeLimit = runtime.threat == BloodMoonThreatLevel.LEVEL_5 ? 5 : 3;
        int ghastLimit = runtime.threat == BloodMoonThreatLevel.LEVEL_5 ? 4 : 2;
        if ((!extreme && local.total >= BloodMoonBalance.HARD_HOSTILE_LIMIT)
                || local.marked >= markedLimit
                || type == EntityTypes.EVOKER && local.evokers >= phase.maximumNearbyEvokers()
                || type == EntityTypes.PHANTOM && local.phantoms >= phase.maximumNearbyPhantoms()
                || type == EntityTypes.RAVAGER && local.ravagers >= phase.maximumNearbyRavagers()
                || type == EntityTypes.BLAZE
                && localTypeCount(local, type) >= blazeLimit
                || type == EntityTypes.GHAST
                && localTypeCount(local, type) >= ghastLimit
                || type == EntityTypes.WITHER_SKELETON
                && localTypeCount(local, type) >= witherSkeletonLimit
                || type == EntityTypes.ZOMBIFIED_PIGLIN
                && localTypeCount(local, type) >= zombifiedPiglinLimit) {
            return SpawnResult.LIMIT_FAILURE;
        }

        RandomSource random = level.getRandom();
        for (int attempt = 0; attempt < BloodMoonBalance.POSITION_ATTEMPTS_PER_MOB; attempt++) {
            // The first attempt uses the base itself; later attempts scatter 2 to 4 blocks around
            // it.
            BlockPos surfacePosition = groupedSurfacePosition(level, player, groupBase, random, attempt);
            if (surfacePosition == null) {
                continue;
            }
            // Phantoms spawn 8 to 13 blocks above the surface and ghasts 14 to 23 blocks above it.
            BlockPos position = type == EntityTypes.PHANTOM
                    ? surfacePosition.above(8 + random.nextInt(6))
                    : type == EntityTypes.GHAST
                    ? surfacePosition.above(14 + random.nextInt(10))
                    : surfacePosition;
            Entity entity = type.create(level, EntitySpawnReason.EVENT);
            // Types outside the monster category, or bosses, wardens and tamed animals, are
            // refused here and the attempt moves on.
            if (!(entity instanceof Mob mob) || !isEligibleHostile(mob)) {
                if (entity != null) {
                    entity.discard();
                }
                continue;
            }

            mob.snapTo(
                    position.getX() + 0.5D,
                    position.getY(),
                    position.getZ() + 0.5D,
                    random.nextFloat() * 360.0F,
                    0.0F
            );
            if (!level.getFluidState(position).isEmpty()
                    || !level.getFluidState(position.above()).isEmpty()
                    || !level.noCollision(mob)) {
                mob.discard();
                continue;
            }
            // Nether types skip the platform's spawn-position check, which would otherwise apply
            // their usual placement rules.
            if (!isNetherInvasionType(type)
                    && !EventHooks.checkSpawnPosition(mob, level, EntitySpawnReason.EVENT)) {
                mob.discard();
                continue;
            }
            EventHooks.finalizeMobSpawn(
                    mob,
                    level,
                    level.getCurrentDifficultyAt(position),
                    EntitySpawnReason.EVENT,
                    null
            );
            if (mob.isSpawnCancelled()) {
                mob.discard();
                continue;
            }

            markAndProtect(mob, runtime, player.getUUID());
            if (!level.addFreshEntity(mob)) {
                mob.discard();
                continue;
            }
            // The cached counts are raised before reconciliation, so the next mob this tick counts
            // this one.
            recordCachedSpawn(runtime, player, type);
            reconcileMob(mob, true);
            assignTargetAndNavigate(runtime, mob, player);
            return SpawnResult.SPAWNED;
        }
        return SpawnResult.POSITION_FAILURE;
    }

    /**
     * Picks a front base near preferredAngle. It returns the first distinct candidate outside the
     * player's immediate view, or else the first one in view. A second pass tries random bearings
     * and accepts any distinct candidate. It returns null only when both passes fail.
     */
    private static BlockPos findGroupBase(
            ServerLevel level,
            ServerPlayer player,
            RandomSource random,
            double preferredAngle,
            double sectorWidth,
            List<BlockPos> usedBases
    ) {
        BlockPos visibleFallback = null;
        // Bearings vary by ±0.325 of the sector width.
        for (int attempt = 0; attempt < BloodMoonBalance.BASE_ATTEMPTS_PER_GROUP; attempt++) {
            double angle = preferredAngle + (random.nextDouble() - 0.5D)
                    * sectorWidth * 0.65D;
            BlockPos candidate = baseAt(level, player, random, angle);
            if (candidate == null || !isDistinctBase(candidate, usedBases)) {
                continue;
            }
            if (!isInImmediateView(player, candidate)) {
                return candidate;
            }
            if (visibleFallback == null) {
                visibleFallback = candidate;
            }
        }
        if (visibleFallback != null) {
            return visibleFallback;
        }
        for (int attempt = 0; attempt < BloodMoonBalance.BASE_ATTEMPTS_PER_GROUP; attempt++) {
            BlockPos candidate = baseAt(
                    level, player, random, random.nextDouble() * Math.PI * 2.0D
            );
            if (candidate != null && isDistinctBase(candidate, usedBases)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Places a candidate 14 to 22 blocks from the player at the bearing; surfacePosition and the
     * spawn-distance bounds can still reject it.
     */
    private static BlockPos baseAt(
            ServerLevel level,
            ServerPlayer player,
            RandomSource random,
            double angle
    ) {
        double minimum = 14.0D;
        double maximum = 22.0D;
        double distance = minimum + random.nextDouble() * (maximum - minimum);
        int x = (int) Math.floor(player.getX() + Math.cos(angle) * distance);
        int z = (int) Math.floor(player.getZ() + Math.sin(angle) * distance);
        BlockPos surface = surfacePosition(level, x, z);
        return surface != null && withinSpawnDistance(player, surface) ? surface : null;
    }

    /**
     * Bases must be at least MIN_GROUP_BASE_SEPARATION apart horizontally from every base already
     * used.
     */
    private static boolean isDistinctBase(BlockPos candidate, List<BlockPos> usedBases) {
        double minimumSquared = BloodMoonBalance.MIN_GROUP_BASE_SEPARATION * BloodMoonBalance.MIN_GROUP_BASE_SEPARATION;
        for (BlockPos used : usedBases) {
            double dx = candidate.getX() - used.getX();
            double dz = candidate.getZ() - used.getZ();
            if (dx * dx + dz * dz < minimumSquared) {
                return false;
            }
        }
        return true;
    }

    /**
     * Surface spot for one horde mob: the base column on attempt 0, otherwise a column 2 to 4
     * blocks away at a random bearing.
     */
    private static BlockPos groupedSurfacePosition(
            ServerLevel level,
            ServerPlayer player,
            BlockPos group,
            RandomSource random,
            int attempt
    ) {
        int x = group.getX();
        int z = group.getZ();
        if (attempt > 0) {
            double angle = random.nextDouble() * Math.PI * 2.0D;
            double distance = 2.0D + random.nextDouble() * 2.0D;
            x += (int) Math.round(Math.cos(angle) * distance);
            z += (int) Math.round(Math.sin(angle) * distance);
        }
        BlockPos candidate = surfacePosition(level, x, z);
        return candidate != null && withinSpawnDistance(player, candidate) ? candidate : null;
    }

    /**
     * Returns the standing spot at the top of a loaded column: two blocks free of fluid and
     * collision, on a block that has collision. Leaves are ignored by the heightmap.
     */
    private static BlockPos surfacePosition(ServerLevel level, int x, int z) {
        if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        BlockPos position = new BlockPos(x, y, z);
        if (!level.getFluidState(position).isEmpty()
                || !level.getFluidState(position.above()).isEmpty()
                || !level.getBlockState(position).getCollisionShape(level, position).isEmpty()
                || !level.getBlockState(position.above()).getCollisionShape(level, position.above()).isEmpty()
                || level.getBlockState(position.below()).getCollisionShape(level, position.below()).isEmpty()) {
            return null;
        }
        return position;
    }

    /**
     * Horizontal distance from the block centre must be at least both minimum distances and at
     * most MAX_SPAWN_DISTANCE.
     */
    private static boolean withinSpawnDistance(ServerPlayer player, BlockPos position) {
        double dx = position.getX() + 0.5D - player.getX();
        double dz = position.getZ() + 0.5D - player.getZ();
        double horizontalSquared = dx * dx + dz * dz;
        return horizontalSquared >= BloodMoonBalance.MIN_SPAWN_DISTANCE * BloodMoonBalance.MIN_SPAWN_DISTANCE
                && horizontalSquared >= BloodMoonBalance.ABSOLUTE_MIN_PLAYER_DISTANCE * BloodMoonBalance.ABSOLUTE_MIN_PLAYER_DISTANCE
                && horizontalSquared <= BloodMoonBalance.MAX_SPAWN_DISTANCE * BloodMoonBalance.MAX_SPAWN_DISTANCE;
    }

    private static boolean isInImmediateView(ServerPlayer player, BlockPos position) {
        Vec3 target = Vec3.atCenterOf(position);
        Vec3 direction = target.subtract(player.getEyePosition()).normalize();
        // A dot product above 0.72 means within about 44° of where the player looks.
        return player.getViewVector(1.0F).dot(direction) > 0.72D;
    }

    /**
     * Aims marked mobs near overworld players. The preferred target is the player a mob was last
     * assigned to, if still valid, otherwise the nearest valid player. A mob whose current player
     * target became invalid, with no replacement available, loses its target.
     */
    private static void reconcileTargets(MinecraftServer server, DirectorRuntime runtime) {
        List<ServerPlayer> players = server.overworld().players();
        List<ServerPlayer> validPlayers = players.stream()
                .filter(BloodMoonHordeDirector::isValidTargetPlayer)
                .toList();
        // Keyed by UUID so a mob near several players is handled once.
        Map<UUID, Mob> marked = new HashMap<>();
        for (ServerPlayer player : players) {
            for (Mob mob : nearbyHostiles(player.level(), player, BloodMoonBalance.TARGET_RANGE)) {
                if (isBloodMoonSpawn(mob)) {
                    marked.put(mob.getUUID(), mob);
                }
            }
        }

        for (Mob mob : marked.values()) {
            ServerPlayer responsible = playerById(validPlayers, runtime.owners.get(mob.getUUID()));
            if (!isValidTargetForMob(mob, responsible)) {
                responsible = nearestValidTarget(mob, validPlayers);
            }
            LivingEntity currentTarget = mob.getTarget();
            // Mobs already on a valid preferred target are left alone, which avoids resetting
            // their navigation on every pass.
            if (responsible != null
                    && (currentTarget != responsible || !isValidTargetForMob(mob, currentTarget))) {
                assignTargetAndNavigate(runtime, mob, responsible);
                continue;
            }
            if (currentTarget instanceof ServerPlayer currentPlayer
                    && !isValidTargetForMob(mob, currentPlayer)) {
                clearSiegeTarget(mob);
            }
        }
    }

    /**
     * Points a mob at a player, extends its follow range, records ownership and starts ground
     * pathing toward the player. It returns whether the target actually is that player afterwards.
     */
    private static boolean assignTargetAndNavigate(
            DirectorRuntime runtime,
            Mob mob,
            ServerPlayer player
    ) {
        if (!isValidTargetForMob(mob, player)) {
            return false;
        }
        applyFollowRangeModifier(mob);
        // Ownership is recorded even if setTarget does not take, so reconcileTargets keeps
        // preferring this player.
        runtime.owners.put(mob.getUUID(), player.getUUID());
        mob.setTarget(player);
        // Only ground navigation gets a path; flyers and swimmers rely on their own targeting.
        if (mob.getNavigation() instanceof GroundPathNavigation) {
            mob.getNavigation().moveTo(player, BloodMoonBalance.NAVIGATION_SPEED);
        }
        return mob.getTarget() == player;
    }

    /**
     * Returns the closest player the mob may target, or null when there is none.
     */
    private static ServerPlayer nearestValidTarget(Mob mob, List<ServerPlayer> players) {
        ServerPlayer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (ServerPlayer player : players) {
            double distance = mob.distanceToSqr(player);
            if (distance < bestDistance && isValidTargetForMob(mob, player)) {
                best = player;
                bestDistance = distance;
            }
        }
        return best;
    }

    private static ServerPlayer playerById(List<ServerPlayer> players, UUID playerId) {
        if (playerId == null) {
            return null;
        }
        return players.stream()
                .filter(player -> player.getUUID().equals(playerId))
                .findFirst()
                .orElse(null);
    }

    private static ServerPlayer firstValidPlayer(MinecraftServer server) {
        return server.overworld().players().stream()
                .filter(BloodMoonHordeDirector::isValidTargetPlayer)
                .findFirst()
                .orElse(null);
    }

    /**
     * A mob may target a player only if the player is valid, in the same level, within
     * TARGET_RANGE and attackable by the mob.
     */
    private static boolean isValidTargetForMob(Mob mob, LivingEntity candidate) {
        if (!(candidate instanceof ServerPlayer player) || !isValidTargetPlayer(player)) {
            return false;
        }
        return mob.level() == player.level()
                && mob.distanceToSqr(player) <= BloodMoonBalance.TARGET_RANGE * BloodMoonBalance.TARGET_RANGE
                && mob.canAttack(player);
    }

    /**
     * Players in creative or spectator mode, dead players and players outside the overworld are
     * never hunted.
     */
    private static boolean isValidTargetPlayer(ServerPlayer player) {
        return player != null
                && player.isAlive()
                && !player.isCreative()
                && !player.isSpectator()
                && Level.OVERWORLD.equals(player.level().dimension());
    }

    private static void markAndProtect(Mob mob, DirectorRuntime runtime, UUID playerId) {
        markAndProtect(mob, runtime, playerId, false);
    }

    /**
     * Writes every persistent tag a horde mob needs. The generation is a snapshot of the owner's
     * current generation, so a later death marks the mob as older. The event key lets
     * reconciliation tie the mob to this event. Every spawn path here calls it before insertion.
     */
    private static void markAndProtect(
            Mob mob,
            DirectorRuntime runtime,
            UUID playerId,
            boolean aquatic
    ) {
        mob.getPersistentData().putBoolean(BLOOD_MOON_SPAWN_MARK, true);
        mob.getPersistentData().putString(BLOOD_MOON_OWNER, playerId.toString());
        mob.getPersistentData().putInt(
                BLOOD_MOON_GENERATION,
                runtime.playerGenerations.getOrDefault(playerId, 0)
        );
        // Cleared explicitly, so a mob reused after being flagged starts out not abandoned.
        mob.getPersistentData().putBoolean(BLOOD_MOON_ABANDONED, false);
        mob.getPersistentData().putBoolean(BLOOD_MOON_AQUATIC, aquatic);
        mob.getPersistentData().putBoolean(
                BLOOD_MOON_NETHER_INVADER,
                isNetherInvasionType(mob.getType())
        );
        mob.getPersistentData().putLong(BLOOD_MOON_EVENT, runtime.eventKey);
        protectMarkedRaider(mob);
    }

    /**
     * Keeps horde raiders out of raids and patrols: raid joining is off, the raid and wave are
     * cleared and patrol leadership is removed.
     */
    private static void protectMarkedRaider(Mob mob) {
        if (mob instanceof Raider raider) {
            raider.setCanJoinRaid(false);
            raider.setCurrentRaid(null);
            raider.setWave(0);
        }
        if (mob instanceof PatrollingMonster patrollingMonster) {
            patrollingMonster.setPatrolLeader(false);
        }
    }

    /**
     * Adds the event's health and damage modifiers; repeated calls update them rather than
     * stacking. On the first application current health is scaled with the new maximum: 10/20
     * becomes 15/30 if the maximum rises to 30.
     */
    private static void applyCombatModifiers(Mob mob) {
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null) {
            boolean firstApplication = !maxHealth.hasModifier(BloodMoonBalance.MAX_HEALTH_MODIFIER_ID);
            float oldHealth = mob.getHealth();
            float oldMaximum = mob.getMaxHealth();
            maxHealth.addOrUpdateTransientModifier(BloodMoonBalance.MAX_HEALTH_MODIFIER);
            if (firstApplication && oldHealth > 0.0F && oldMaximum > 0.0F) {
                mob.setHealth(Math.min(oldHealth / oldMaximum * mob.getMaxHealth(), mob.getMaxHealth()));
            }
        }

        AttributeInstance attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.addOrUpdateTransientModifier(BloodMoonBalance.ATTACK_DAMAGE_MODIFIER);
        }
    }

    /**
     * Removing the health modifier clamps current health down to the lower maximum; a mob at 30/30
     * falls to 20/20.
     */
    private static void removeCombatModifiers(Mob mob) {
        AttributeInstance maxHealth = mob.getAttribute(Attributes.MAX_HEALTH);
        if (maxHealth != null && maxHealth.removeModifier(BloodMoonBalance.MAX_HEALTH_MODIFIER_ID)) {
            mob.setHealth(Math.min(mob.getHealth(), mob.getMaxHealth()));
        }

        AttributeInstance attackDamage = mob.getAttribute(Attributes.ATTACK_DAMAGE);
        if (attackDamage != null) {
            attackDamage.removeModifier(BloodMoonBalance.ATTACK_DAMAGE_MODIFIER_ID);
        }
    }

    /**
     * Raises follow range to TARGET_RANGE once; a mob that already reaches it gets no modifier. A
     * range of 35 against a target range of 64 adds 29.
     */
    private static void applyFollowRangeModifier(Mob mob) {
        AttributeInstance followRange = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange == null || followRange.hasModifier(BloodMoonBalance.FOLLOW_RANGE_MODIFIER_ID)) {
            return;
        }

        double bonus = Math.max(0.0D, BloodMoonBalance.TARGET_RANGE - followRange.getValue());
        if (bonus > 0.0D) {
            followRange.addTransientModifier(new AttributeModifier(
                    BloodMoonBalance.FOLLOW_RANGE_MODIFIER_ID,
                    bonus,
                    AttributeModifier.Operation.ADD_VALUE
            ));
        }
    }

    private static void removeFollowRangeModifier(Mob mob) {
        AttributeInstance followRange = mob.getAttribute(Attributes.FOLLOW_RANGE);
        if (followRange != null) {
            followRange.removeModifier(BloodMoonBalance.FOLLOW_RANGE_MODIFIER_ID);
        }
    }

    /**
     * Drops the mob's target, stops ground navigation and clears its aggressive flag.
     */
    private static void clearSiegeTarget(Mob mob) {
        mob.setTarget(null);
        if (mob.getNavigation() instanceof GroundPathNavigation navigation) {
            navigation.stop();
        }
        mob.setAggressive(false);
    }

    /**
     * Hostile means alive and in the monster category.
     */
    private static boolean isHostile(Mob mob) {
        return mob.isAlive() && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static boolean isEligibleHostile(Mob mob) {
        return isHostile(mob)
                && !(mob instanceof EnderDragon)
                && !(mob instanceof WitherBoss)
                && !(mob instanceof Warden)
                && !(mob instanceof TamableAnimal animal && animal.isTame());
    }

    /**
     * Box query with the radius as half-width, then a 3D distance filter, so the result covers a
     * sphere around the player.
     */
    private static List<Mob> nearbyHostiles(ServerLevel level, ServerPlayer player, double radius) {
        double radiusSquared = radius * radius;
        AABB box = AABB.ofSize(player.position(), radius * 2.0D, radius * 2.0D, radius * 2.0D);
        return level.getEntitiesOfClass(
                Mob.class,
                box,
                BloodMoonHordeDirector::isHostile
        ).stream().filter(mob -> mob.distanceToSqr(player) <= radiusSquared).toList();
    }

    /**
     * Recomputes nearby counts at most once per tick per player; recordCachedSpawn keeps the cache
     * current between spawns.
     */
    private static LocalCounts localCountsForSpawn(DirectorRuntime runtime, ServerPlayer player) {
        int tick = player.level().getServer().getTickCount();
        if (runtime.cachedSpawnCounts == null
                || runtime.cachedSpawnCountsTick != tick
                || !player.getUUID().equals(runtime.cachedSpawnPlayer)) {
            runtime.cachedSpawnCounts = localCounts(player);
            runtime.cachedSpawnCountsTick = tick;
            runtime.cachedSpawnPlayer = player.getUUID();
        }
        return runtime.cachedSpawnCounts;
    }

    /**
     * Only the totals and type counts change; the targeting and quadrant counts stay as measured.
     */
    private static void recordCachedSpawn(
            DirectorRuntime runtime,
            ServerPlayer player,
            EntityType<? extends Mob> type
    ) {
        if (runtime.cachedSpawnCounts != null
                && player.getUUID().equals(runtime.cachedSpawnPlayer)) {
            runtime.cachedSpawnCounts = runtime.cachedSpawnCounts.withMarkedSpawn(type);
        }
    }

    /**
     * Counts hostiles within HORDE_RADIUS. total includes unmarked ones, and every other figure
     * counts marked mobs only. Quadrants come from the flattened view: the larger of the forward
     * and side components decides, so a mob 5 ahead and 3 to the right counts as front, and ties
     * go front or back.
     */
    private static LocalCounts localCounts(ServerPlayer player) {
        List<Mob> hostiles = nearbyHostiles(player.level(), player, BloodMoonBalance.HORDE_RADIUS);
        int marked = 0;
        int evokers = 0;
        int phantoms = 0;
        int ravagers = 0;
        int targeting = 0;
        int withoutTarget = 0;
        int front = 0;
        int right = 0;
        int back = 0;
        int left = 0;
        Vec3 view = player.getViewVector(1.0F);
        double viewLength = Math.max(0.001D, Math.sqrt(view.x * view.x + view.z * view.z));
        double forwardX = view.x / viewLength;
        double forwardZ = view.z / viewLength;
        double rightX = -forwardZ;
        double rightZ = forwardX;
        Map<String, Integer> species = new LinkedHashMap<>();
        for (Mob mob : hostiles) {
            if (!isBloodMoonSpawn(mob)) {
                continue;
            }
            marked++;
            if (mob.getType() == EntityTypes.EVOKER) {
                evokers++;
            }
            if (mob.getType() == EntityTypes.PHANTOM) {
                phantoms++;
            }
            if (mob.getType() == EntityTypes.RAVAGER) {
                ravagers++;
            }
            if (mob.getTarget() instanceof ServerPlayer target && isValidTargetForMob(mob, target)) {
                targeting++;
            } else {
                withoutTarget++;
            }
            double relativeX = mob.getX() - player.getX();
            double relativeZ = mob.getZ() - player.getZ();
            double forwardDistance = relativeX * forwardX + relativeZ * forwardZ;
            double sideDistance = relativeX * rightX + relativeZ * rightZ;
            if (Math.abs(forwardDistance) >= Math.abs(sideDistance)) {
                if (forwardDistance >= 0.0D) {
                    front++;
                } else {
                    back++;
                }
            } else if (sideDistance >= 0.0D) {
                right++;
            } else {
                left++;
            }
            Identifier type = BuiltInRegistries.ENTITY_TYPE.getKey(mob.getType());
            species.merge(type.getPath(), 1, Integer::sum);
        }
        return new LocalCounts(
                hostiles.size(),
                marked,
                evokers,
                phantoms,
                ravagers,
                targeting,
                withoutTarget,
                front,
                right,
                back,
                left,
                species
        );
    }

    /**
     * Adds overworld players to the bossbar, then shows the wave number and the marked mobs near
     * the first valid player. Progress is marked divided by the threat's marked limit, capped at
     * 1: 30 of 60 shows half.
     */
    private static void updateBossbar(MinecraftServer server, DirectorRuntime runtime) {
        runtime.showBossbar(server);
        ServerPlayer player = firstValidPlayer(server);
        int marked = player == null ? 0 : localCounts(player).marked;
        runtime.bossbar.setName(Component.translatable(
                "bossbar.seventh_night",
                Component.translatable(runtime.threat.translationKey()),
                Component.translatable(runtime.phase.nameTranslationKey()),
                runtime.currentWaveNumber,
                runtime.phase.waveCount(),
                marked
        ));
        runtime.bossbar.setProgress(
                Math.min(1.0F, (float) marked / runtime.threat.markedLimit())
        );
    }

    /**
     * Shows the wave number on the action bar and plays a raid horn at the player.
     */
    private static void announceWave(ServerPlayer player, int wave, int totalWaves) {
        player.connection.send(new ClientboundSetActionBarTextPacket(
                Component.translatable("message.seventh_night.wave", wave, totalWaves)
        ));
        player.level().playSound(
                null,
                player.getX(),
                player.getY(),
                player.getZ(),
                SoundEvents.RAID_HORN,
                SoundSource.HOSTILE,
                1.4F,
                0.82F
        );
    }

    /**
     * Mutable per-server event state shared by every static method here. It is created when the
     * event starts and dropped when it ends, and synchronize resets parts of it when the event,
     * phase or threat changes.
     */
    private static final class DirectorRuntime {
        /**
         * Its id comes from the event key, so it is the same each time the runtime is rebuilt for
         * one event.
         */
        private final ServerBossEvent bossbar;
        /**
         * Mob UUID to the UUID of the player it was last aimed at.
         */
        private final Map<UUID, UUID> owners = new HashMap<>();
        /**
         * Player UUID to the number of times that player has died or gone offline in this event;
         * mobs store the value at spawn.
         */
        private final Map<UUID, Integer> playerGenerations = new HashMap<>();
        private final List<BlockPos> pursuitBases = new ArrayList<>();
        private final List<BlockPos> aquaticBases = new ArrayList<>();
        /**
         * The latest wave's bases, avoided when the next wave's bases are chosen.
         */
        private final List<BlockPos> previousWaveBases = new ArrayList<>();
        private BloodMoonPhase phase;
        private BloodMoonThreatLevel threat;
        private long eventKey;
        private int phaseStartTick;
        /**
         * 1-based number of the latest wave; 0 before the first wave of a phase.
         */
        private int currentWaveNumber;
        private int nextPursuitCheckTick;
        private int pursuitGroupsThisWave;
        private int pursuitDirectionIndex;
        private int aquaticContactTicks;
        private int aquaticDryTicks;
        private int nextAquaticCheckTick;
        private int aquaticGroupsThisWave;
        private int aquaticDirectionIndex;
        private int aquaticLastPlanned;
        private int aquaticLastGenerated;
        private int aquaticLastFailedAttempts;
        private int boatInterceptDistance;
        private int boatLastAheadGenerated;
        private int boatLastLateralGenerated;
        private int boatLastBehindGenerated;
        private int boatDistantRemoved;
        /**
         * Tick until which spawning is held after a respawn; 0 when there is no protection.
         */
        private int respawnProtectionUntilTick;
        /**
         * Running count of horde mobs discarded as abandoned, added into the retired figures.
         */
        private int abandonedMobCount;
        private int lastRetired;
        private int completedNaturalBloodMoons;
        private int nextBossMaintenanceTick;
        /**
         * Ticks the dragon has spent far from the player, added in steps of 40.
         */
        private int bossFarTicks;
        /**
         * Player the horde is aimed at; picked on first use or when a wave starts.
         */
        private UUID responsiblePlayer;
        private UUID finalBossId;
        private UUID cachedSpawnPlayer;
        /**
         * Nearby counts for one player on one tick, raised by each spawn.
         */
        private LocalCounts cachedSpawnCounts;
        /**
         * Starts at Integer.MIN_VALUE so no real tick matches before the first fill.
         */
        private int cachedSpawnCountsTick = Integer.MIN_VALUE;
        /**
         * Boss type chosen by command; it overrides the alternation until cleared.
         */
        private FinalBossType forcedBossType;
        private FinalBossType finalBossType;
        private Vec3 lastBatchPosition;
        private double boatHorizontalSpeed;
        private double boatDirectionX;
        private double boatDirectionZ;
        private boolean pursuitActive;
        private boolean aquaticModeActive;
        private boolean aquaticWater;
        private boolean aquaticSwimming;
        private boolean aquaticBoat;
        private boolean waitingForRespawn;
        private boolean replacementPending;
        /**
         * Null between waves, and whenever a death, phase change or forced wave drops the wave.
         */
        private ActiveWave activeWave;
        private WaveStats lastStats = WaveStats.EMPTY;
        private String aquaticLastFailureKey = AquaticFailure.NONE.translationKey;

        /**
         * Builds the runtime and its red, progress-style bossbar, with screen darkening, fog and
         * boss music turned off.
         */
        private DirectorRuntime(
                MinecraftServer server,
                BloodMoonPhase phase,
                BloodMoonThreatLevel threat,
                long eventKey,
                int phaseElapsedTicks
        ) {
            this.phase = phase;
            this.threat = threat;
            this.eventKey = eventKey;
            this.phaseStartTick = server.getTickCount() - phaseElapsedTicks;
            // A name-based UUID from the event key gives the same bossbar id for the same event.
            UUID bossbarId = UUID.nameUUIDFromBytes(
                    ("seventh_night:blood_moon:" + eventKey).getBytes(StandardCharsets.UTF_8)
            );
            Component threatName = Component.translatable(threat.translationKey());
            Component phaseName = Component.translatable(phase.nameTranslationKey());
            this.bossbar = new ServerBossEvent(
                    bossbarId,
                    Component.translatable(
                            "bossbar.seventh_night",
                            threatName,
                            phaseName,
                            0,
                            phase.waveCount(),
                            0
                    ),
                    BossEvent.BossBarColor.RED,
                    BossEvent.BossBarOverlay.PROGRESS
            );
            this.bossbar.setDarkenScreen(false);
            this.bossbar.setCreateWorldFog(false);
            this.bossbar.setPlayBossMusic(false);
            this.bossbar.setVisible(true);
        }

        /**
         * Applies changes in order. A new event key resets waves, ownership, pursuit, respawn,
         * boss and aquatic state. A new phase resets the waves, pursuit and aquatic quota. A new
         * threat drops the wave and the previous bases. A new event that also brings a new phase
         * gets both resets.
         */
        private void synchronize(
                MinecraftServer server,
                BloodMoonPhase newPhase,
                BloodMoonThreatLevel newThreat,
                long newEventKey,
                int phaseElapsedTicks
        ) {
            if (this.eventKey != newEventKey) {
                this.eventKey = newEventKey;
                this.currentWaveNumber = 0;
                this.activeWave = null;
                this.lastStats = WaveStats.EMPTY;
                this.lastRetired = 0;
                this.owners.clear();
                this.playerGenerations.clear();
                this.pursuitBases.clear();
                this.previousWaveBases.clear();
                this.responsiblePlayer = null;
                this.lastBatchPosition = null;
                this.pursuitActive = false;
                this.waitingForRespawn = false;
                this.replacementPending = false;
                this.respawnProtectionUntilTick = 0;
                this.pursuitGroupsThisWave = 0;
                this.pursuitDirectionIndex = 0;
                this.nextPursuitCheckTick = server.getTickCount() + BloodMoonBalance.PURSUIT_CHECK_TICKS;
                this.finalBossId = null;
                this.forcedBossType = null;
                this.finalBossType = null;
                this.bossFarTicks = 0;
                this.nextBossMaintenanceTick = server.getTickCount();
                resetAquaticTracking(this, true);
            }
            if (this.phase != newPhase) {
                this.phase = newPhase;
                this.phaseStartTick = server.getTickCount() - phaseElapsedTicks;
                this.currentWaveNumber = 0;
                this.activeWave = null;
                this.pursuitActive = false;
                this.pursuitGroupsThisWave = 0;
                this.pursuitDirectionIndex = 0;
                this.pursuitBases.clear();
                this.previousWaveBases.clear();
                resetAquaticTracking(this, true);
            }
            if (this.threat != newThreat) {
                this.threat = newThreat;
                this.activeWave = null;
                this.previousWaveBases.clear();
            }
        }

        /**
         * Adds every overworld player, so players who joined since the last call start seeing it.
         */
        private void showBossbar(MinecraftServer server) {
            this.bossbar.setVisible(true);
            for (ServerPlayer player : server.overworld().players()) {
                this.bossbar.addPlayer(player);
            }
        }

        /**
         * Removes all viewers before hiding the bar.
         */
        private void hideBossbar() {
            this.bossbar.removeAllPlayers();
            this.bossbar.setVisible(false);
        }
    }

    /**
     * Turns a wave's fronts into timed batches. Extreme waves split the first advance evenly over
     * 6 batches, rounding up, and queue the rest for recovery. Other waves give the first batch at
     * least one mob per front and a leading share, then split the remainder evenly. For example,
     * 40 mobs over 5 fronts with a 0.25 share and 4 batches give 10, 10, 10 and 10.
     */
    private static InitialBatchPlan planInitialBatches(
            BloodMoonThreatLevel threat,
            List<WaveGroup> groups,
            boolean extreme,
            int firstAdvance
    ) {
        // Interleave the fronts so each batch takes members from every front in turn.
        List<WaveSlot> slots = new ArrayList<>();
        // The deepest front sets how many interleaving rounds run.
        int maximumDepth = groups.stream().mapToInt(group -> group.types().size()).max().orElse(0);
        for (int depth = 0; depth < maximumDepth; depth++) {
            for (int frontIndex = 0; frontIndex < groups.size(); frontIndex++) {
                List<EntityType<? extends Mob>> types = groups.get(frontIndex).types();
                if (depth < types.size()) {
                    slots.add(new WaveSlot(frontIndex, types.get(depth)));
                }
            }
        }
        // Only extreme waves cap the batched mobs at the first advance.
        int initialTotal = extreme ? Math.min(firstAdvance, slots.size()) : slots.size();
        int batchCount = extreme ? 6 : threat.initialBatchCount();
        int[] quotas = new int[batchCount];
        // Example: 31 mobs over 6 batches give ceil(31/6) = 6 and then 5, 5, 5, 5, 5.
        if (extreme) {
            int remaining = initialTotal;
            for (int batchIndex = 0; batchIndex < batchCount; batchIndex++) {
                int batchesLeft = batchCount - batchIndex;
                quotas[batchIndex] = (int) Math.ceil((double) remaining / batchesLeft);
                remaining -= quotas[batchIndex];
            }
        } else {
            // At threat 4 and above the first batch takes 35%, and the second batch tops up to the
            // threat's first-advance share.
            double firstShare = threat.number() >= 4 ? 0.35D : threat.firstAdvanceShare();
            quotas[0] = Math.max(
                    Math.min(groups.size(), initialTotal),
                    (int) Math.ceil(initialTotal * firstShare)
            );
            int assigned = quotas[0];
            // A negative top-up is floored at 0, so the second batch may be empty.
            if (threat.number() >= 4 && batchCount > 1) {
                int firstAdvanceTarget = (int) Math.ceil(initialTotal * threat.firstAdvanceShare());
                quotas[1] = Math.max(0, firstAdvanceTarget - assigned);
                assigned += quotas[1];
            }
            // The remaining batches split what is left, each rounding up against the batches still
            // to come.
            for (int batchIndex = threat.number() >= 4 ? 2 : 1; batchIndex < batchCount; batchIndex++) {
                int batchesLeft = batchCount - batchIndex;
                quotas[batchIndex] = (int) Math.ceil((double) (initialTotal - assigned) / batchesLeft);
                assigned += quotas[batchIndex];
            }
        }
        List<List<WaveBatchGroup>> batches = new ArrayList<>();
        int cursor = 0;
        for (int quota : quotas) {
            Map<Integer, List<EntityType<? extends Mob>>> byFront = new LinkedHashMap<>();
            // Capped at the batched total, so rounding up cannot read past the planned slots.
            int limit = Math.min(initialTotal, cursor + quota);
            while (cursor < limit) {
                WaveSlot slot = slots.get(cursor++);
                byFront.computeIfAbsent(slot.frontIndex(), key -> new ArrayList<>()).add(slot.type());
            }
            List<WaveBatchGroup> batch = new ArrayList<>();
            // Groups within a batch keep the order in which their fronts first appear among its
            // slots.
            byFront.forEach((front, types) -> batch.add(new WaveBatchGroup(front, types)));
            if (!batch.isEmpty()) {
                batches.add(batch);
            }
        }
        // Anything beyond the batched total, which only happens for extreme waves, starts in the
        // recovery queue.
        List<EntityType<? extends Mob>> pending = new ArrayList<>();
        while (cursor < slots.size()) {
            pending.add(slots.get(cursor++).type());
        }
        return new InitialBatchPlan(batches, pending);
    }

    /**
     * A front: its base, which can be null when none was found, and its ordered mob types.
     */
    private record WaveGroup(BlockPos base, List<EntityType<? extends Mob>> types) {
    }

    /**
     * One interleaved mob slot and the front it belongs to.
     */
    private record WaveSlot(int frontIndex, EntityType<? extends Mob> type) {
    }

    /**
     * The mobs one batch releases at one front.
     */
    private record WaveBatchGroup(int frontIndex, List<EntityType<? extends Mob>> types) {
    }

    private record InitialBatchPlan(
            List<List<WaveBatchGroup>> batches,
            List<EntityType<? extends Mob>> pending
    ) {
    }

    /**
     * Contact counts as active when the player touches water, swims or rides a boat over water.
     */
    private record AquaticContact(boolean water, boolean swimming, boolean boat) {
        private boolean active() {
            return this.water || this.swimming || this.boat;
        }
    }

    /**
     * Unit horizontal heading, predicted point, current speed, the fixed 60-tick horizon and the
     * clamped intercept distance.
     */
    private record BoatInterceptionPlan(
            Vec3 direction,
            Vec3 predictedPosition,
            double horizontalSpeed,
            double predictionTicks,
            double interceptDistance
    ) {
    }

    /**
     * Outcome of a position search. The position is null on failure, and failure holds the last
     * reason seen even when a position was found.
     */
    private record AquaticPositionSearch(
            BlockPos position,
            int failedAttempts,
            AquaticFailure failure,
            BoatSpawnSector sector
    ) {
    }

    /**
     * Outcome of one aquatic spawn, with the attempts used, the last failure reason and, on
     * success, where and in which sector it spawned.
     */
    private record AquaticSpawnResult(
            SpawnResult status,
            int failedAttempts,
            AquaticFailure failure,
            BlockPos position,
            BoatSpawnSector sector
    ) {
        /**
         * Success keeps the search's last failure reason for debug output.
         */
        private static AquaticSpawnResult spawned(
                int failedAttempts,
                AquaticFailure failure,
                BlockPos position,
                BoatSpawnSector sector
        ) {
            return new AquaticSpawnResult(
                    SpawnResult.SPAWNED,
                    failedAttempts,
                    failure,
                    position,
                    sector
            );
        }

        /**
         * Failures carry no position and the NONE sector.
         */
        private static AquaticSpawnResult failed(
                SpawnResult status,
                int failedAttempts,
                AquaticFailure failure
        ) {
            return new AquaticSpawnResult(
                    status,
                    failedAttempts,
                    failure,
                    null,
                    BoatSpawnSector.NONE
            );
        }
    }

    /**
     * One wave in progress: its plan, timing, spawn statistics and safety state. It is created by
     * createWave and stays referenced by the runtime until finished or dropped.
     */
    private static final class ActiveWave {
        private final BloodMoonThreatLevel threat;
        private final BloodMoonPhase phase;
        private final int waveIndex;
        private final int target;
        private final UUID playerId;
        private final List<WaveGroup> groups;
        private final List<List<WaveBatchGroup>> initialBatches;
        private final boolean extreme;
        private final int firstAdvance;
        /**
         * One flag per front index, set when the front first spawns a mob.
         */
        private final boolean[] usedFronts;
        /**
         * Bases to avoid for recovery and pursuit, replaced when the player moves far and trimmed
         * during recovery.
         */
        private final List<BlockPos> usedBases;
        private double baseAngle;
        /**
         * Mob types still owed, taken from the front and retried in order.
         */
        private final List<EntityType<? extends Mob>> recoveryQueue = new ArrayList<>();
        /**
         * Spawned counts by registry path, in first-spawn order.
         */
        private final Map<String, Integer> generatedComposition = new LinkedHashMap<>();
        private int nextBatchIndex;
        private int nextBatchTick;
        private int generated;
        private int usedGroups;
        private int failedPosition;
        private int failedLimit;
        private int recoveryBatches;
        private int retired;
        private boolean bossSpawned;
        /**
         * Set once per wave so the boss is added to generated only once.
         */
        private boolean bossCounted;
        /**
         * Set while batches wait for the local marked count to drop.
         */
        private boolean safetySuspended;

        private ActiveWave(
                BloodMoonThreatLevel threat,
                BloodMoonPhase phase,
                int waveIndex,
                int target,
                UUID playerId,
                List<WaveGroup> groups,
                List<BlockPos> usedBases,
                double baseAngle,
                int firstBatchTick,
                boolean extreme,
                int firstAdvance
        ) {
            this.threat = threat;
            this.phase = phase;
            this.waveIndex = waveIndex;
            this.target = target;
            this.playerId = playerId;
            this.groups = groups;
            this.extreme = extreme;
            this.firstAdvance = firstAdvance;
            // Batches are planned once at construction; later base changes reuse the same batches.
            InitialBatchPlan plan = planInitialBatches(threat, groups, extreme, firstAdvance);
            this.initialBatches = plan.batches();
            this.recoveryQueue.addAll(plan.pending());
            this.usedFronts = new boolean[groups.size()];
            this.usedBases = new ArrayList<>(usedBases);
            this.baseAngle = baseAngle;
            this.nextBatchTick = firstBatchTick;
        }

        /**
         * Spawns raise generated and the composition; failures are split into limit and position
         * failures.
         */
        private void record(EntityType<? extends Mob> type, SpawnResult result) {
            if (result == SpawnResult.SPAWNED) {
                this.generated++;
                Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                this.generatedComposition.merge(typeId.getPath(), 1, Integer::sum);
            } else if (result == SpawnResult.LIMIT_FAILURE) {
                this.failedLimit++;
            } else {
                this.failedPosition++;
            }
        }

        /**
         * Takes an immutable snapshot, with the number of fronts as the planned groups.
         */
        private WaveStats toStats() {
            return new WaveStats(
                    this.target,
                    this.generated,
                    this.groups.size(),
                    this.usedGroups,
                    this.failedPosition,
                    this.failedLimit,
                    this.recoveryBatches,
                    Map.copyOf(this.generatedComposition)
            );
        }
    }

    /**
     * Counts around a player: all hostiles, marked mobs, capped species, targeting state,
     * quadrants and marked counts by registry path.
     */
    private record LocalCounts(
            int total,
            int marked,
            int evokers,
            int phantoms,
            int ravagers,
            int targeted,
            int withoutTarget,
            int front,
            int right,
            int back,
            int left,
            Map<String, Integer> species
    ) {
        /**
         * Returns a copy with one more marked spawn of the type, used to keep the per-tick cache
         * current.
         */
        private LocalCounts withMarkedSpawn(EntityType<? extends Mob> type) {
            Map<String, Integer> updatedSpecies = new LinkedHashMap<>(this.species);
            Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
            updatedSpecies.merge(typeId.getPath(), 1, Integer::sum);
            return new LocalCounts(
                    this.total + 1,
                    this.marked + 1,
                    this.evokers + (type == EntityTypes.EVOKER ? 1 : 0),
                    this.phantoms + (type == EntityTypes.PHANTOM ? 1 : 0),
                    this.ravagers + (type == EntityTypes.RAVAGER ? 1 : 0),
                    this.targeted,
                    this.withoutTarget,
                    this.front,
                    this.right,
                    this.back,
                    this.left,
                    Map.copyOf(updatedSpecies)
            );
        }

        /**
         * Formats as "zombie=3,skeleton=2" in the map's iteration order, or "-" when empty.
         */
        private String compositionSummary() {
            if (this.species.isEmpty()) {
                return "-";
            }
            return this.species.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .reduce((left, right) -> left + "," + right)
                    .orElse("-");
        }
    }

    /**
     * A scheduled sweep: the tick it becomes due and the event it cleans up.
     */
    private record PendingNetherCleanup(int cleanupTick, long eventKey) {
    }

    /**
     * Where an aquatic spawn sits relative to a boat's heading; NONE marks spawns made without a
     * boat plan.
     */
    private enum BoatSpawnSector {
        AHEAD,
        LEFT,
        RIGHT,
        BEHIND,
        NONE
    }

    /**
     * Reasons an aquatic spawn or group fell short; each holds the translation key shown in debug
     * output.
     */
    private enum AquaticFailure {
        NONE("command.seventh_night.aquatic_failure_none"),
        NO_WATER("command.seventh_night.aquatic_failure_no_water"),
        UNLOADED_CHUNK("command.seventh_night.aquatic_failure_chunk"),
        COLLISION("command.seventh_night.aquatic_failure_collision"),
        BIOME("command.seventh_night.aquatic_failure_biome"),
        DISTANCE("command.seventh_night.aquatic_failure_distance"),
        ENTITY_CREATION("command.seventh_night.aquatic_failure_entity"),
        CANCELLED("command.seventh_night.aquatic_failure_cancelled"),
        INSERTION("command.seventh_night.aquatic_failure_insertion"),
        GLOBAL_LIMIT("command.seventh_night.aquatic_failure_global_limit"),
        NEARBY_LIMIT("command.seventh_night.aquatic_failure_nearby_limit"),
        PARTIAL("command.seventh_night.aquatic_failure_partial");

        private final String translationKey;

        AquaticFailure(String translationKey) {
            this.translationKey = translationKey;
        }
    }

    /**
     * Immutable wave statistics; record and withUsedGroup return updated copies instead of
     * changing this one.
     */
    private record WaveStats(
            int target,
            int generated,
            int plannedGroups,
            int usedGroups,
            int failedPosition,
            int failedLimit,
            int recoveryBatches,
            Map<String, Integer> composition
    ) {
        /**
         * Zero statistics used before any wave and after a new event.
         */
        private static final WaveStats EMPTY = new WaveStats(
                0, 0, 0, 0, 0, 0, 0, Map.of()
        );

        /**
         * Copy with one more result counted, used for reinforcements between waves.
         */
        private WaveStats record(EntityType<? extends Mob> type, SpawnResult result) {
            Map<String, Integer> updatedComposition = new LinkedHashMap<>(this.composition);
            int generatedCount = generated;
            int positionFailures = failedPosition;
            int limitFailures = failedLimit;
            if (result == SpawnResult.SPAWNED) {
                generatedCount++;
                Identifier typeId = BuiltInRegistries.ENTITY_TYPE.getKey(type);
                updatedComposition.merge(typeId.getPath(), 1, Integer::sum);
            } else if (result == SpawnResult.LIMIT_FAILURE) {
                limitFailures++;
            } else {
                positionFailures++;
            }
            return new WaveStats(
                    this.target,
                    generatedCount,
                    this.plannedGroups,
                    this.usedGroups,
                    positionFailures,
                    limitFailures,
                    this.recoveryBatches,
                    Map.copyOf(updatedComposition)
            );
        }

        /**
         * Copy with one more used group, used when a pursuit or aquatic group succeeds between
         * waves.
         */
        private WaveStats withUsedGroup() {
            return new WaveStats(
                    this.target,
                    this.generated,
                    this.plannedGroups,
                    this.usedGroups + 1,
                    this.failedPosition,
                    this.failedLimit,
                    this.recoveryBatches,
                    this.composition
            );
        }

        private String compositionSummary() {
            if (this.composition.isEmpty()) {
                return "-";
            }
            return this.composition.entrySet().stream()
                    .map(entry -> entry.getKey() + "=" + entry.getValue())
                    .reduce((left, right) -> left + "," + right)
                    .orElse("-");
        }
    }

    /**
     * Snapshot returned by debugNearby for display. Counts are whole numbers, seconds are rounded
     * up, and boat speed and direction are preformatted strings.
     */
    record DebugSnapshot(
            BloodMoonPhase phase,
            int wave,
            int target,
            int plannedGroups,
            int usedGroups,
            int totalHostiles,
            int markedHostiles,
            int targetingPlayers,
            int withoutTarget,
            int front,
            int right,
            int back,
            int left,
            String composition,
            int generated,
            int pendingRecovery,
            int distanceSinceLastBatch,
            int nearbyMarked,
            boolean pursuitActive,
            int respawnProtectionSeconds,
            int abandonedMobs,
            boolean aquaticModeActive,
            int aquaticWaterSeconds,
            boolean aquaticWater,
            boolean aquaticSwimming,
            boolean aquaticBoat,
            int aquaticGroupsThisWave,
            int aquaticMaximumGroups,
            int aquaticCooldownSeconds,
            int nearbyAquaticMobs,
            int nearbyTridentDrowned,
            int aquaticLastPlanned,
            int aquaticLastGenerated,
            int aquaticLastFailedAttempts,
            String aquaticLastFailureKey,
            String boatHorizontalSpeed,
            String boatPredictedDirection,
            int boatInterceptDistance,
            int boatLastAheadGenerated,
            int boatLastLateralGenerated,
            int boatLastBehindGenerated,
            int boatInterceptionCooldownSeconds,
            int nearbyMarkedPhantoms,
            int nearbyMarkedGuardians,
            int boatDistantRemoved,
            boolean extremeWave,
            int retiredOrAbandoned,
            int activeFronts,
            int nextBatchTicks,
            int simultaneousLimit
    ) {
    }

    /**
     * Wave statistics snapshot returned by debugWave.
     */
    record DebugWaveSnapshot(
            BloodMoonPhase phase,
            int wave,
            int target,
            int generated,
            int plannedGroups,
            int usedGroups,
            int failedPosition,
            int failedLimit,
            int recoveryBatches,
            String composition
    ) {
    }

    /**
     * Outcome of forceNextWave; wave is 1-based and target is the planned size, both 0 unless
     * STARTED.
     */
    record ForceWaveResult(ForceWaveResult.Status status, int wave, int target) {
        static ForceWaveResult started(int wave, int target) {
            return new ForceWaveResult(Status.STARTED, wave, target);
        }

        static ForceWaveResult inactive() {
            return new ForceWaveResult(Status.INACTIVE, 0, 0);
        }

        static ForceWaveResult blocked() {
            return new ForceWaveResult(Status.BLOCKED, 0, 0);
        }

        enum Status {STARTED, INACTIVE, BLOCKED}
    }

    /**
     * Bosses that can close the extreme wave; automaticFinalBoss alternates between them.
     */
    enum FinalBossType {WITHER, DRAGON}

    /**
     * Outcome of forceBoss; type is set only when the boss spawned.
     */
    record ForceBossResult(ForceBossResult.Status status, FinalBossType type) {
        static ForceBossResult spawned(FinalBossType type) {
            return new ForceBossResult(Status.SPAWNED, type);
        }

        static ForceBossResult inactive() {
            return new ForceBossResult(Status.INACTIVE, null);
        }

        static ForceBossResult wrongPhase() {
            return new ForceBossResult(Status.WRONG_PHASE, null);
        }

        static ForceBossResult blocked() {
            return new ForceBossResult(Status.BLOCKED, null);
        }

        enum Status {SPAWNED, INACTIVE, WRONG_PHASE, BLOCKED}
    }

    /**
     * Outcome of one spawn attempt; spawned is true only for SPAWNED, and the two failures are
     * counted apart in the statistics.
     */
    private enum SpawnResult {
        SPAWNED(true),
        POSITION_FAILURE(false),
        LIMIT_FAILURE(false);

        private final boolean spawned;

        SpawnResult(boolean spawned) {
            this.spawned = spawned;
        }
    }
}
