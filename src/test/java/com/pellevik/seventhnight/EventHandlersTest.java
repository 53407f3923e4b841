/*
 * Tests how the Blood Moon event handlers treat overworld mobs, loot, block damage, portals and
 * beds, each test on its own game in a temporary world folder. Each test drives the event with
 * "seventhnight force" commands, then checks attribute values, drop lists, explosion results or
 * which level the player is in. The siege helper starts a forced event at Threat 5 in phase 4 with
 * a wither boss and runs 40 ticks, so tagged spawns and a tagged boss exist before any check. The
 * joined, drops, fireballOf and explode helpers add untagged mobs, kill mobs or set off small
 * explosions, so tagged and untagged sources can be compared.
 */
package com.pellevik.seventhnight;

import static com.pellevik.seventhnight.TestGame.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerExplosion;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.EventHooks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventHandlersTest {
    /**
     * Tag names passed to TestGame.tagged to pick out event spawns and the final boss.
     */
    private static final String SPAWN = "seventh_night:blood_moon_spawn";
    private static final String BOSS = "seventh_night:blood_moon_final_boss";
    /**
     * Chat line expected each time a portal refuses the player during the event.
     */
    private static final String SEALED = "[chat] The Blood Moon has sealed this world. No portal will carry you away tonight.";

    @TempDir
    Path world;

    @Test
    void hostileMobsJoiningTheOverworldDuringTheEventGetTheModifiersAndLoseThemAfter() {
        try (TestGame game = new TestGame(world)) {
            game.command("seventhnight force start");
            Mob during = joined(game.server.overworld(), EntityTypes.ZOMBIE);
            // Max health 30 and attack 3.75 are 1.5 and 1.25 times the zombie's base 20 and 3, and
            // current health is raised along with the maximum.
            assertModifiers(during, 30.0D, 3.75D);
            assertEquals(30.0F, during.getHealth());
            game.command("seventhnight force stop");
            // Stopping the event restores the base values on the same mob, and a zombie added
            // after the stop never gets the bonus.
            assertModifiers(during, 20.0D, 3.0D);
            assertModifiers(joined(game.server.overworld(), EntityTypes.ZOMBIE), 20.0D, 3.0D);
        }
    }

    @Test
    void finalBossesGiveNoRewardsAndBloodMoonEvokersNoTotem() {
        try (TestGame game = siege()) {
            ServerLevel level = game.server.overworld();
            // Experience dropped so far, taken before any kill, so that a later rise can be traced
            // to one death.
            int experience = level.droppedExperience();
            assertEquals(List.of(), drops(game.tagged(BOSS, EntityTypes.WITHER).getFirst()));
            // The tagged wither drops no items and adds no experience.
            assertEquals(experience, level.droppedExperience());
            assertEquals(List.of(Items.BONE), drops(game.tagged(SPAWN, EntityTypes.EVOKER).getFirst()));
            // The tagged evoker drops only a bone and no totem, yet it still gives experience.
            assertTrue(level.droppedExperience() > experience);
            // An untagged evoker still drops the totem, so only the event tag removes it.
            assertEquals(List.of(Items.BONE, Items.TOTEM_OF_UNDYING), drops(joined(level, EntityTypes.EVOKER)));
        }
    }

    @Test
    void finalBossesAndMarkedGhastsCannotGriefBreakOrBlastBlocks() {
        try (TestGame game = siege()) {
            ServerLevel level = game.server.overworld();
            // A block one below the height where joined places mobs.
            BlockPos ground = new BlockPos(40, 63, 40);
            for (Mob mob : List.of(game.tagged(BOSS, EntityTypes.WITHER).getFirst(), game.tagged(SPAWN, EntityTypes.GHAST).getFirst())) {
                assertFalse(EventHooks.canEntityGrief(level, mob));
                assertFalse(mob.destroyBlock(ground));
                // Both the mob and a fireball it owns serve as explosion sources, and each must
                // break no block.
                for (Entity source : List.of(mob, fireballOf(mob))) {
                    assertEquals(List.of(), explode(level, source, ground));
                }
            }
            assertTrue(level.getBlockState(ground).isSolid());
            // The ground is still solid, so nothing broke it. An untagged creeper exploding at the
            // same spot does break it, which shows the block can be destroyed at all.
            assertFalse(explode(level, joined(level, EntityTypes.CREEPER), ground).isEmpty());
            assertFalse(level.getBlockState(ground).isSolid());
        }
    }

    @Test
    void aMarkedCreeperAndAnUnmarkedGhastStillChangeBlocks() {
        try (TestGame game = siege()) {
            ServerLevel level = game.server.overworld();
            int x = 40;
            for (Mob mob : List.of(game.tagged(SPAWN, EntityTypes.CREEPER).getFirst(), joined(level, EntityTypes.GHAST))) {
                // x grows by 10 before each use, so the two mobs work at x 50 and x 60 and never
                // share damaged ground.
                BlockPos ground = new BlockPos(x += 10, 63, 40);
                assertTrue(EventHooks.canEntityGrief(level, mob));
                assertTrue(mob.destroyBlock(ground));
                // The explosion is centred one block lower because destroyBlock has just removed
                // the block at ground.
                assertFalse(explode(level, fireballOf(mob), ground.below()).isEmpty());
            }
        }
    }

    @Test
    void portalsOutOfTheOverworldRefuseDuringTheEventWithAMessageAtMostEverySixtyTicks() {
        try (TestGame game = new TestGame(world)) {
            ServerLevel overworld = game.server.overworld();
            BlockPos feet = game.player.blockPosition();
            game.command("seventhnight force start");
            overworld.setBlock(feet, Blocks.NETHER_PORTAL.defaultBlockState());
            // Exactly one refusal appears in the first 60 ticks and another on tick 61, so
            // messages are 60 ticks apart.
            assertEquals(1, count(game.ticks(60), SEALED));
            assertEquals(1, count(game.ticks(1), SEALED));
            overworld.setBlock(feet, Blocks.END_PORTAL.defaultBlockState());
            // The end portal prints nothing on the next tick because the 60-tick gap since the
            // last message has not passed, and the player stays in the overworld.
            assertEquals(0, count(game.ticks(1), SEALED));
            assertSame(overworld, game.player.level());
            game.command("seventhnight force stop");
            // One tick after the stop, the end portal under the player takes effect.
            game.ticks(1);
            assertSame(game.server.getLevel(Level.END), game.player.level());
        }
    }

    @Test
    void theLockTakesOnlyAPlayerTouchingThePortalBlockOfItsDestination() {
        try (TestGame game = new TestGame(world)) {
            ServerLevel overworld = game.server.overworld();
            game.command("seventhnight force start");
            overworld.setBlock(new BlockPos(1, 64, 0), Blocks.NETHER_PORTAL.defaultBlockState());
            game.player.setPos(0.65D, 64.0D, 0.5D);
            // The player is refused the Nether while next to the nether portal at x 1. A zombie
            // standing on that block passes, and the same player may still reach the End, whose
            // portal it does not touch.
            assertFalse(game.player.changeDimension(game.server.getLevel(Level.NETHER)));
            Mob zombie = joined(overworld, EntityTypes.ZOMBIE);
            zombie.setPos(1.5D, 64.0D, 0.5D);
            assertTrue(zombie.changeDimension(game.server.getLevel(Level.NETHER)));
            assertTrue(game.player.changeDimension(game.server.getLevel(Level.END)));
        }
    }

    @Test
    void noSleepingDuringTheEvent() {
        try (TestGame game = new TestGame(world)) {
            BlockPos bed = new BlockPos(2, 64, 0);
            game.command("seventhnight force start");
            assertFalse(game.player.startSleepInBed(bed));
            // The refusal is the last line shown to the player.
            assertEquals("[chat] You cannot sleep under the Blood Moon.", game.player.connection.shown().getLast());
            game.command("seventhnight force stop");
            assertTrue(game.player.startSleepInBed(bed));
        }
    }

    @Test
    void outsideTheOverworldTheEventNeitherBuffsNorSealsNorKeepsAwake() {
        try (TestGame game = new TestGame(world)) {
            game.command("seventhnight force start");
            ServerLevel nether = game.server.getLevel(Level.NETHER);
            // No portal block is near the player here, so the change to the Nether goes through
            // even during the event.
            assertTrue(game.player.changeDimension(nether));
            // A zombie that joins the Nether keeps base values.
            assertModifiers(joined(nether, EntityTypes.ZOMBIE), 20.0D, 3.0D);
            nether.setBlock(game.player.blockPosition(), Blocks.END_PORTAL.defaultBlockState());
            assertTrue(game.player.changeDimension(game.server.getLevel(Level.END)));
            // Sleeping is allowed outside the overworld even while the event runs.
            assertTrue(game.player.startSleepInBed(new BlockPos(2, 64, 0)));
        }
    }

    /**
     * The returned game is not closed here, so callers hold it in try-with-resources. The 40 ticks
     * let the first spawns and the boss appear.
     */
    private TestGame siege() {
        TestGame game = new TestGame(world);
        for (String line : List.of("start", "threat 5", "phase 4", "boss wither")) {
            game.command("seventhnight force " + line);
        }
        game.ticks(40);
        return game;
    }

    private static <T extends Mob> T joined(ServerLevel level, EntityType<T> type) {
        // Uses the NATURAL spawn reason at a fixed spot, and addFreshEntity must accept the mob,
        // so it joins the level the way a normal spawn does.
        T mob = type.create(level, EntitySpawnReason.NATURAL);
        mob.setPos(30.5D, 64.0D, 30.5D);
        assertTrue(level.addFreshEntity(mob));
        return mob;
    }

    private static void assertModifiers(Mob mob, double maxHealth, double attackDamage) {
        // Compares with a 1e-9 tolerance, since attribute values come out as doubles after
        // modifiers.
        assertEquals(maxHealth, mob.getAttribute(Attributes.MAX_HEALTH).getValue(), 1.0E-9D);
        assertEquals(attackDamage, mob.getAttribute(Attributes.ATTACK_DAMAGE).getValue(), 1.0E-9D);
    }

    private static List<Item> drops(LivingEntity mob) {
        // Records every entity before die(), then returns the item type of each ItemEntity that
        // was not there before, in iteration order. The list is empty when nothing dropped.
        ServerLevel level = (ServerLevel) mob.level();
        Set<Entity> before = new HashSet<>();
        level.getAllEntities().forEach(before::add);
        mob.die();
        List<Item> drops = new ArrayList<>();
        for (Entity entity : level.getAllEntities()) {
            if (entity instanceof ItemEntity item && !before.contains(item)) {
                drops.add(item.getItem().getItem());
            }
        }
        return drops;
    }

    private static Projectile fireballOf(Mob owner) {
        // The fireball is never added to the level; only its owner is set, so an explosion can be
        // traced back to the owner.
        Projectile fireball = EntityTypes.FIREBALL.create(owner.level(), EntitySpawnReason.NATURAL);
        fireball.setOwner(owner);
        return fireball;
    }

    private static List<BlockPos> explode(ServerLevel level, Entity source, BlockPos at) {
        // Radius 2 explosion at the centre of the block; the tests read an empty list of returned
        // positions as no block broken.
        return new ServerExplosion(level, source, Vec3.atCenterOf(at), 2.0F).explode();
    }
}
