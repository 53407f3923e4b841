/*
 * Connects NeoForge game events to the blood moon logic held by BloodMoonController and
 * BloodMoonHordeDirector. Server start and stop create and discard the controller. Each post-tick
 * advances the controller, then passes its phase, threat, saved data, event key and elapsed phase
 * ticks to the horde director. Other handlers ask the director whether an entity is marked, so
 * they can strip rewards or block world damage. They also ask the controller whether to refuse
 * sleep or Nether and End portal travel. The only state kept here is a per-player record of when
 * the sealed-dimension message was last sent.
 */
package com.pellevik.seventhnight;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMobGriefingEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

@EventBusSubscriber(modid = SeventhNight.MOD_ID, value = {Dist.CLIENT})
public final class SeventhNightEvents {

    private SeventhNightEvents() {
    }

    @SubscribeEvent
    static void onServerStarted(ServerStartedEvent event) {
        BloodMoonController.start(event.getServer());
    }

    @SubscribeEvent
    static void onServerStopped(ServerStoppedEvent event) {
        BloodMoonController.discard(event.getServer());
        // A new server's tick count starts again from zero, so an entry left from the previous run
        // could make the elapsed difference negative and hold back the message.
        LAST_PORTAL_MESSAGE_TICKS.clear();
    }

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        // Nothing runs when no controller exists, such as before start or after discard; the
        // controller ticks first so the director reads values already updated this tick.
        BloodMoonController.get(event.getServer()).ifPresent(controller -> {
            controller.tick();
            BloodMoonHordeDirector.tick(
                    event.getServer(),
                    controller.isActive(),
                    controller.currentPhase(),
                    controller.currentThreat(),
                    controller.savedData(),
                    controller.eventKey(),
                    controller.phaseElapsedTicks()
            );
        });
    }

    @SubscribeEvent
    static void onRegisterCommands(RegisterCommandsEvent event) {
        SeventhNightCommands.register(event.getDispatcher());
    }

    @SubscribeEvent
    static void onEntityJoin(EntityJoinLevelEvent event) {
        // Only mobs joining a server level are reconciled; client-side joins and non-mob entities
        // are ignored.
        if (!(event.getEntity() instanceof Mob mob) || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // The event counts as active only in the Overworld, so a mob joining the Nether during a
        // blood moon is reconciled with false.
        boolean activeInOverworld = Level.OVERWORLD.equals(level.dimension())
                && BloodMoonController.get(level.getServer()).map(BloodMoonController::isActive).orElse(false);
        BloodMoonHordeDirector.reconcileMob(mob, activeInOverworld);
    }

    @SubscribeEvent
    static void onLivingDeath(LivingDeathEvent event) {
        BloodMoonHordeDirector.recordMarkedRetired(event.getEntity());
    }

    @SubscribeEvent
    static void onLivingDrops(LivingDropsEvent event) {
        // Mobs marked without rewards drop nothing, and returning here skips the evoker filter
        // because the list is already empty.
        if (BloodMoonHordeDirector.hasNoEventRewards(event.getEntity())) {
            event.getDrops().clear();
            return;
        }

        // Blood moon evokers keep their other drops but lose any totem of undying.
        if (event.getEntity() instanceof Evoker evoker && BloodMoonHordeDirector.isBloodMoonSpawn(evoker)) {
            event.getDrops().removeIf(drop -> drop.getItem().getItem() == Items.TOTEM_OF_UNDYING);
        }
    }

    @SubscribeEvent
    static void onLivingExperienceDrop(LivingExperienceDropEvent event) {
        if (BloodMoonHordeDirector.hasNoEventRewards(event.getEntity())) {
            event.setDroppedExperience(0);
        }
    }

    @SubscribeEvent
    static void onMobGriefing(EntityMobGriefingEvent event) {
        if (BloodMoonHordeDirector.isMarkedWorldProtected(event.getEntity())) {
            event.setCanGrief(false);
        }
    }

    @SubscribeEvent
    static void onLivingDestroyBlock(LivingDestroyBlockEvent event) {
        if (BloodMoonHordeDirector.isMarkedWorldProtected(event.getEntity())) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    static void onExplosionDetonate(ExplosionEvent.Detonate event) {
        Entity direct = event.getExplosion().getDirectSourceEntity();
        Entity indirect = event.getExplosion().getIndirectSourceEntity();
        // An explosion can trace back to a marked mob directly, through its indirect source, or
        // through the owner of a projectile such as a fireball; any one of the three is enough.
        Entity projectileOwner = direct instanceof Projectile projectile ? projectile.getOwner() : null;
        if (BloodMoonHordeDirector.isMarkedWorldProtected(direct)
                || BloodMoonHordeDirector.isMarkedWorldProtected(indirect)
                || BloodMoonHordeDirector.isMarkedWorldProtected(projectileOwner)) {
            // Clearing only the affected block list leaves the explosion's effect on entities in
            // place but spares the terrain.
            event.getAffectedBlocks().clear();
        }
    }

    @SubscribeEvent
    static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // The lock applies only to players leaving the Overworld, and only while the controller
        // reports it active.
        boolean dimensionalLockActive = Level.OVERWORLD.equals(level.dimension())
                && BloodMoonController.get(level.getServer())
                .map(BloodMoonController::isDimensionalLockActive)
                .orElse(false);
        if (!dimensionalLockActive) {
            return;
        }

        // Travel is cancelled only when the player touches a vanilla portal block for the target
        // dimension, so other ways of reaching the Nether or the End are not blocked here.
        boolean vanillaNetherPortal = Level.NETHER.equals(event.getDimension())
                && intersectsPortalBlock(player, Blocks.NETHER_PORTAL);
        boolean vanillaEndPortal = Level.END.equals(event.getDimension())
                && intersectsPortalBlock(player, Blocks.END_PORTAL);
        if (!vanillaNetherPortal && !vanillaEndPortal) {
            return;
        }

        event.setCanceled(true);
        // Messages are throttled per player: a message sent at tick 1000 stores 1000, an attempt
        // at 1030 gives 30, below 60, and stays silent, and an attempt at 1060 gives 60 and sends
        // again.
        int tick = level.getServer().getTickCount();
        Integer lastMessageTick = LAST_PORTAL_MESSAGE_TICKS.get(player.getUUID());
        if (lastMessageTick == null || tick - lastMessageTick >= PORTAL_MESSAGE_COOLDOWN_TICKS) {
            LAST_PORTAL_MESSAGE_TICKS.put(player.getUUID(), tick);
            player.sendSystemMessage(Component.translatable("message.seventh_night.dimension_sealed"));
        }
    }

    private static boolean intersectsPortalBlock(ServerPlayer player, Block portalBlock) {
        // The box is grown by 0.1 so a player pressed against a portal edge still counts; the
        // block positions cover the floored corners inclusively, and the scan stops at the first
        // match.
        AABB bounds = player.getBoundingBox().inflate(0.1D);
        BlockPos minimum = BlockPos.containing(bounds.minX, bounds.minY, bounds.minZ);
        BlockPos maximum = BlockPos.containing(bounds.maxX, bounds.maxY, bounds.maxZ);
        for (BlockPos position : BlockPos.betweenClosed(minimum, maximum)) {
            if (player.level().getBlockState(position).is(portalBlock)) {
                return true;
            }
        }
        return false;
    }

    @SubscribeEvent
    static void onPlayerSleep(CanPlayerSleepEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) {
            return;
        }

        // Sleep is refused only in the Overworld while the event is active, with a translated
        // reason shown to the player.
        boolean active = Level.OVERWORLD.equals(level.dimension())
                && BloodMoonController.get(level.getServer()).map(BloodMoonController::isActive).orElse(false);
        if (active) {
            event.setProblem(new Player.BedSleepingProblem(Component.translatable("message.seventh_night.sleep_blocked")));
        }
    }

    // Minimum gap, in server ticks, between two sealed-dimension messages to the same player.
    private static final int PORTAL_MESSAGE_COOLDOWN_TICKS = 60;
    // Last message tick per player UUID, written only by the portal handler and cleared only when
    // the server stops.
    private static final Map<UUID, Integer> LAST_PORTAL_MESSAGE_TICKS = new HashMap<>();
}
