/*
 * Tests the Blood Moon horde: forced commands, wave size and timing, spawn rings around the
 * player, composition by threat and phase, pursuit, death and respawn, nether invaders, final
 * siege bosses and the debug reports. Each test builds a TestGame in a temporary world, sends
 * "seventhnight" commands through sn, advances ticks, then checks the marked mobs or parses the
 * text of "debug wave" and "debug nearby". The static helpers turn report lines into numbers
 * (tried, composition) and turn positions into distance, angle and quadrant around the player,
 * taking +z as the player's view.
 */
package com.pellevik.seventhnight;

import static com.pellevik.seventhnight.TestGame.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HordeTest {
    /**
     * Action bar line expected when the replacement wave reaches a respawned player.
     */
    static final String FOUND = "[actionbar] The horde has found you again.";
    /**
     * Type paths that count as nether mobs; the invaders must be exactly the marked mobs of these
     * types.
     */
    static final Set<String> NETHER = Set.of("blaze", "ghast", "wither_skeleton", "magma_cube", "zombified_piglin");

    @TempDir
    Path world;

    static List<String> sn(TestGame g, String command) {
        // Returns every line the game showed in answer to the command.
        return g.command("seventhnight " + command);
    }

    static String wave(TestGame g) {
        // The first line of "debug wave" is the one-line summary that tried and composition parse.
        return sn(g, "debug wave").get(0);
    }

    static void finalSiege(TestGame g) {
        // start comes first, because force commands answer with a refusal while no Blood Moon
        // runs.
        sn(g, "force start");
        sn(g, "force threat 5");
        sn(g, "force phase 4");
    }

    static List<Mob> marked(TestGame g, EntityType<?> type) {
        return g.tagged("seventh_night:blood_moon_spawn", type);
    }

    static List<Mob> marked(TestGame g) {
        // Callers use this null-type form to get the marked mobs of every type.
        return marked(g, null);
    }

    static List<Mob> invaders(TestGame g) {
        // Mobs without the invader flag count as false.
        return marked(g).stream().filter(m -> m.getPersistentData().getBooleanOr("seventh_night:blood_moon_nether_invader", false)).toList();
    }

    static String name(Entity entity) {
        // Registry path without its namespace, e.g. "zombie", which matches the keys of
        // composition.
        return BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).getPath();
    }

    static double dist(Entity entity, Entity player) {
        // Horizontal distance only; height is ignored.
        return Math.hypot(entity.getX() - player.getX(), entity.getZ() - player.getZ());
    }

    /** Angle of the entity around the player, from the player's view (+z), in [-pi, pi]. */
    static double angle(Entity entity, Entity player) {
        // Subtracting pi/2 puts +z at 0. An entity straight ahead gives atan2(1, 0) - pi/2 = 0,
        // and one at +x gives 0 - pi/2 = -pi/2. IEEEremainder wraps the result back into [-pi,
        // pi].
        return Math.IEEEremainder(Math.atan2(entity.getZ() - player.getZ(), entity.getX() - player.getX()) - Math.PI / 2, 2 * Math.PI);
    }

    /** Every spawn attempt of the wave: spawned, or failed for position or for a limit. */
    static int tried(String wave) {
        return number(wave, "generated") + number(wave, "position failures") + number(wave, "limit failures");
    }

    static Map<String, Integer> composition(String wave) {
        Map<String, Integer> counts = new HashMap<>();
        // "composition " is 12 characters long, so the substring starts at the list, which must
        // end the line. For example "zombie=3,skeleton=2" gives {zombie=3, skeleton=2}, and "-"
        // gives an empty map.
        String list = wave.substring(wave.indexOf("composition ") + 12);
        for (String entry : list.equals("-") ? new String[0] : list.split(",")) {
            counts.put(entry.split("=")[0], Integer.parseInt(entry.split("=")[1]));
        }
        return counts;
    }

    @Test
    void forceWaveStartsTheNextUnstartedWaveThenWrapsAround() {
        try (TestGame g = new TestGame(world)) {
            assertEquals(List.of("[chat] Start a forced Blood Moon before starting a wave."), sn(g, "force wave"));
            sn(g, "force start");
            // Two waves per phase, so after waves 1 and 2 the next force wave wraps back to 1.
            for (int wave : new int[] {1, 2, 1}) {
                List<String> shown = sn(g, "force wave");
                assertEquals(List.of("[actionbar] Wave " + wave + " of 2", "[sound] minecraft:event.raid.horn"), shown.subList(0, 2));
                Matcher started = Pattern.compile("\\[chat] Started wave " + wave + " with a target of (\\d+) mobs\\.").matcher(shown.get(2));
                assertTrue(started.matches(), shown.get(2));
                int target = Integer.parseInt(started.group(1));
                // Every target must be even and lie between 24 and 32.
                assertTrue(target >= 24 && target <= 32 && target % 2 == 0, started.group(1));
            }
            // With the player dead, no wave can start.
            g.player.die();
            assertEquals(List.of("[chat] No wave could start now."), sn(g, "force wave"));
        }
    }

    @Test
    void forceBossSummonsTheFinalBossOnlyAtThreatFiveInTheFinalSiege() {
        try (TestGame g = new TestGame(world)) {
            assertEquals(List.of("[chat] No Blood Moon is running."), sn(g, "force boss wither"));
            sn(g, "force start");
            sn(g, "force threat 5");
            assertEquals(List.of("[chat] The final boss comes only at Threat V in the Final Siege."), sn(g, "force boss wither"));
            sn(g, "force phase 4");
            // In creative mode the boss cannot be placed; back in survival it is summoned.
            g.player.setGameMode(GameType.CREATIVE);
            assertEquals(List.of("[chat] The final boss could not be placed."), sn(g, "force boss wither"));
            g.player.setGameMode(GameType.SURVIVAL);
            assertEquals(List.of("[chat] Summoned the final boss: Wither."), sn(g, "force boss wither"));
            List<Mob> withers = marked(g, EntityTypes.WITHER);
            assertEquals(1, withers.size());
            // The single marked wither targets the player at once.
            assertSame(g.player, withers.get(0).getTarget());
        }
    }

    @Test
    void debugNearbyReportsTheHordeAroundThePlayerInSixLines() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            // Two ticks let the first batch spawn, so the report counts live mobs.
            g.ticks(2);
            int marked = marked(g).size();
            List<String> lines = sn(g, "debug nearby");
            assertEquals(6, lines.size());
            String horde = lines.get(0);
            assertTrue(horde.startsWith("[chat] Horde: phase Ascension, wave 1, target " + number(wave(g), "target") + ", "), horde);
            // 70 is the cap on marked mobs, and every marked mob targets the player.
            assertTrue(horde.contains(", marked " + marked + "/70, targeting " + marked + ", without target 0, "), horde);
            // Each marked mob falls in exactly one of the four directions.
            assertEquals(marked, number(horde, "front") + number(horde, "right") + number(horde, "back") + number(horde, "left"));
            assertTrue(lines.get(1).startsWith("[chat] Extreme wave: no, target "), lines.get(1));
            assertTrue(lines.get(2).startsWith("[chat] Aquatic: inactive, 0s in water, movement none, "), lines.get(2));
            assertTrue(lines.get(3).startsWith("[chat] Boat: speed 0.000, "), lines.get(3));
            assertEquals("[chat] Threat: Threat I, completed natural Blood Moons 0, next Blood Moon day 7, marked near " + marked + "/70", lines.get(4));
            assertEquals("[chat] Dimension: minecraft:overworld, lock active, pending natural event no", lines.get(5));
        }
    }

    @Test
    void debugWaveShowsTheCurrentOrLastWave() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            // Before the first tick the wave is still 0, with an empty composition shown as "-".
            assertEquals("[chat] Wave: phase Ascension, wave 0, target 0, generated 0, groups 0 planned / 0 used, position failures 0, "
                    + "limit failures 0, recovery batches 0, composition -", wave(g));
            g.ticks(90);
            String wave = wave(g);
            Map<String, Integer> spawned = new HashMap<>();
            // Counts live marked mobs per type path, to compare with the parsed composition.
            marked(g).forEach(mob -> spawned.merge(name(mob), 1, Integer::sum));
            assertTrue(wave.startsWith("[chat] Wave: phase Ascension, wave 1, target " + marked(g).size() + ", generated " + marked(g).size()), wave);
            assertEquals(spawned, composition(wave));
        }
    }

    @Test
    void debugAggroTurnsMarkedMobsWithin64BlocksOnThePlayer() {
        try (TestGame g = new TestGame(world)) {
            assertEquals(List.of("[chat] No Blood Moon is running."), sn(g, "debug aggro"));
            sn(g, "force start");
            g.ticks(2);
            List<Mob> mobs = marked(g);
            mobs.forEach(mob -> mob.setTarget(null));
            // The first mob is moved to z 70.5, too far away to be turned, so the reply counts all
            // the others.
            mobs.get(0).setPos(0.5, 64, 70.5);
            assertEquals(List.of("[chat] " + (mobs.size() - 1) + " Blood Moon mobs now target you."), sn(g, "debug aggro"));
            assertNull(mobs.get(0).getTarget());
            assertTrue(mobs.stream().skip(1).allMatch(mob -> mob.getTarget() == g.player));
        }
    }

    @Test
    void wavesSpawnTheirTargetAroundThePlayerAtTheirOffsets() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            // The first tick after start announces wave 1 with the raid horn.
            assertEquals(List.of("[actionbar] Wave 1 of 2", "[sound] minecraft:event.raid.horn"), g.ticks(1));
            g.ticks(99);
            String wave = wave(g);
            List<Mob> mobs = marked(g);
            assertEquals(number(wave, "target"), mobs.size());
            assertTrue(wave.contains("groups 3 planned / 3 used") || wave.contains("groups 4 planned / 4 used"), wave);
            // Every mob spawned in the ring 12 to 24 blocks from the player.
            mobs.forEach(mob -> assertTrue(dist(mob, g.player) >= 12 && dist(mob, g.player) <= 24));
            // Bossbar progress is the marked count over the cap of 70.
            assertEquals(List.of(new Minecraft.Frame.Bossbar("Blood Moon - Threat I - Ascension - Wave 1/2 - " + mobs.size() + " marked nearby",
                    mobs.size() / 70F)), Minecraft.getInstance().lastFrame().bossbars());
            assertFalse(g.ticks(1399).contains("[actionbar] Wave 2 of 2"));
            // Wave 2 begins exactly on tick 1500 after start (1 + 99 + 1399 + 1), not a tick
            // earlier.
            assertTrue(g.ticks(1).contains("[actionbar] Wave 2 of 2"));
        }
    }

    @Test
    void markedMobsAreStrongerAndReAimedAtTheirPlayer() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            g.ticks(90);
            Mob zombie = marked(g, EntityTypes.ZOMBIE).get(0);
            assertEquals(30, zombie.getHealth());
            assertEquals(30, zombie.getMaxHealth());
            assertEquals(3.75, zombie.getAttribute(Attributes.ATTACK_DAMAGE).getValue());
            // Health 30 and attack 3.75 are 1.5 and 1.25 times the zombie's base, and follow range
            // is raised to 64.
            assertEquals(64, zombie.getAttribute(Attributes.FOLLOW_RANGE).getValue());
            assertSame(g.player, zombie.getNavigation().target());
            // Navigation runs toward the player at speed 1.12.
            assertEquals(1.12, zombie.getNavigation().speed());
            zombie.setTarget(null);
            zombie.getNavigation().stop();
            g.ticks(29);
            assertNull(zombie.getTarget());
            g.ticks(1);
            // With its target cleared at tick 90, the zombie is re-aimed after exactly 30 more
            // ticks, not 29.
            assertSame(g.player, zombie.getTarget());
            assertSame(g.player, zombie.getNavigation().target());
        }
    }

    @Test
    void landPursuitSendsUpToThreeSmallGroupsWhenFewerThanFourAreNear() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            // 290 ticks are enough for the whole target to spawn.
            g.ticks(290);
            assertEquals(number(wave(g), "target"), marked(g).size());
            // The player moves 100 blocks along z, leaving the horde out of reach.
            g.player.setPos(0.5, 64, 100.5);
            // How many near mobs each check keeps. Check 0 sends 3 or 4 and 3 are kept, so with
            // fewer than four near, check 1 sends again after exactly 100 ticks and 4 are kept.
            // Check 2 then gets nothing; with none kept, check 3 sends a third group, and check 4
            // gets none because three groups were already sent.
            int[] keep = {3, 4, 0, 0, 0};
            for (int check = 0; check < 5; check++) {
                int before = near(g).size();
                int waited = 0;
                // Waits until the near count changes, or at most 200 ticks.
                while (waited < 200 && near(g).size() == before) {
                    g.ticks(1);
                    waited++;
                }
                List<Mob> near = near(g);
                int added = near.size() - before;
                assertTrue(check == 2 || check == 4 ? added == 0 : added >= 3 && added <= 4, check + ": " + added);
                assertTrue(check != 1 || waited == 100, "pursuit checks every 100 ticks: " + waited);
                // Pursuit groups arrive at least 12 blocks from the player.
                near.forEach(mob -> assertTrue(dist(mob, g.player) >= 12));
                if (check == 0) {
                    assertTrue(sn(g, "debug nearby").get(0).contains("pursuit active"));
                }
                near.stream().skip(keep[check]).forEach(Entity::discard);
            }
        }
    }

    static List<Mob> near(TestGame g) {
        // Near means within 32 blocks horizontally.
        return marked(g).stream().filter(mob -> dist(mob, g.player) <= 32).toList();
    }

    @Test
    void deathAbandonsTheHordeAndRespawnBringsAReplacementWave() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            g.ticks(2);
            int lost = marked(g).size();
            g.player.die();
            g.ticks(1);
            // One tick after death every marked mob is gone.
            assertTrue(marked(g).isEmpty());
            g.player.respawn();
            g.ticks(1);
            String horde = sn(g, "debug nearby").get(0);
            // The report shows the 10 s protection and the number of mobs lost at death.
            assertTrue(horde.endsWith("respawn protection 10s, abandoned " + lost), horde);
            assertFalse(g.ticks(199).contains(FOUND));
            assertTrue(marked(g).isEmpty());
            // The replacement wave arrives exactly 200 ticks after the tick that reported 10 s of
            // protection, that is 10 seconds at 20 ticks per second.
            assertTrue(g.ticks(1).contains(FOUND));
            assertFalse(marked(g).isEmpty());
        }
    }

    @Test
    void netherInvadersJoinAtThreatFourAndLeave40TicksAfterTheEvent() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            sn(g, "force threat 4");
            g.ticks(20);
            List<Mob> invaders = invaders(g);
            assertFalse(invaders.isEmpty());
            // A marked mob is an invader exactly when its type is in NETHER.
            marked(g).forEach(mob -> assertEquals(NETHER.contains(name(mob)), invaders.contains(mob), name(mob)));
            sn(g, "force stop");
            g.ticks(39);
            assertTrue(invaders.stream().noneMatch(Entity::isRemoved));
            g.ticks(1);
            // Invaders are removed exactly 40 ticks after the stop, while the other marked mobs
            // stay.
            assertTrue(invaders.stream().allMatch(Entity::isRemoved));
            assertFalse(marked(g).isEmpty());
        }
    }

    @Test
    void theLastFinalSiegeWaveAtThreatFiveIsExtremeWithAFinalBossKeptOnThePlayer() {
        try (TestGame g = new TestGame(world)) {
            finalSiege(g);
            sn(g, "force wave");
            sn(g, "force wave");
            // finalSiege leaves wave 1 started, so the third force wave starts wave 4. Its third
            // line carries the target, parsed after the quoted text.
            int target = number(sn(g, "force wave").get(2), "Started wave 4 with a target of");
            assertTrue(target >= 700 && target <= 1000, "" + target);
            g.ticks(1);
            assertTrue(sn(g, "debug nearby").get(1).startsWith("[chat] Extreme wave: yes, target " + target));
            List<Mob> withers = marked(g, EntityTypes.WITHER);
            assertEquals(1, withers.size());
            WitherBoss wither = (WitherBoss) withers.get(0);
            assertEquals(0, wither.getInvulnerableTicks());
            // The wither starts with no invulnerable charge-up and keeps max health 300, without
            // the 1.5 factor.
            assertEquals(300, wither.getMaxHealth());
            wither.setTarget(null);
            wither.setPos(0.5, 70, 100.5);
            g.ticks(40);
            // Moved away with no target, the wither is turned back onto the player within 40
            // ticks.
            assertSame(g.player, wither.getTarget());
            assertEquals(List.of("[chat] Summoned the final boss: Ender Dragon."), sn(g, "force boss dragon"));
            // Summoning the dragon removes the existing wither.
            assertTrue(wither.isRemoved());
            EnderDragon dragon = (EnderDragon) marked(g, EntityTypes.ENDER_DRAGON).get(0);
            assertEquals(List.of(0.5, 96.0, 48.5), List.of(dragon.getX(), dragon.getY(), dragon.getZ()));
            // The dragon appears at (0.5, 96, 48.5), and its charge aims at height 66.
            assertEquals(66.0, dragon.getPhaseManager().getPhase(EnderDragonPhase.CHARGING_PLAYER).getTarget().y);
            dragon.setPos(0.5, 96, 400.5);
            dragon.setHealth(100);
            g.ticks(120);
            // Moved to z 400.5, the dragon is still there after 120 ticks.
            assertEquals(400.5, dragon.getZ());
            g.ticks(80);
            assertEquals(List.of(0.5, 96.0, 48.5), List.of(dragon.getX(), dragon.getY(), dragon.getZ()));
            // After 200 ticks in all it is back at its spawn point, and its health of 100 is kept.
            assertEquals(100, dragon.getHealth());
        }
    }

    @Test
    void forceStopStripsTheHordeRemovesTheBossAndHidesTheBossbar() {
        try (TestGame g = new TestGame(world)) {
            finalSiege(g);
            sn(g, "force boss wither");
            g.ticks(2);
            List<Mob> mobs = marked(g);
            assertEquals(1, Minecraft.getInstance().lastFrame().bossbars().size());
            assertEquals(List.of("[chat] The forced Blood Moon was stopped."), sn(g, "force stop"));
            for (Mob mob : mobs) {
                EntityType<?> type = mob.getType();
                if (mob instanceof WitherBoss) {
                    // The wither boss is removed outright instead of being reset.
                    assertTrue(mob.isRemoved());
                    continue;
                }
                // Every other marked mob returns to its type's base attributes and loses both its
                // target and its navigation target.
                assertEquals(type.maxHealth(), mob.getMaxHealth());
                assertEquals(type.attackDamage(), mob.getAttribute(Attributes.ATTACK_DAMAGE).getValue());
                assertEquals(type.followRange(), mob.getAttribute(Attributes.FOLLOW_RANGE).getValue());
                assertNull(mob.getTarget());
                assertNull(mob.getNavigation().target());
            }
            g.ticks(1);
            // The bossbar is gone from the frame drawn on the next tick.
            assertTrue(Minecraft.getInstance().lastFrame().bossbars().isEmpty());
        }
    }

    /** Runs the wave to its end and returns its composition; then clears the horde. */
    static Map<String, Integer> fullWave(TestGame g, int ticks) {
        g.ticks(ticks);
        String wave = wave(g);
        int target = number(wave, "target");
        // The whole target must have spawned by the given tick.
        assertEquals(target, number(wave, "generated"), wave);
        Map<String, Integer> composition = composition(wave);
        // No type may exceed 35 percent of the target, rounded down; for a target of 30 that is
        // 10.
        composition.values().forEach(count -> assertTrue(count <= (int) Math.floor(target * 0.35D), wave));
        for (Mob mob : marked(g)) {
            // No marked raider may be able to join a raid.
            assertFalse(mob instanceof Raider raider && raider.canJoinRaid());
            mob.discard();
        }
        return composition;
    }

    @Test
    void compositionGuaranteesAndCapsFollowThreatAndPhase() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            Set<String> basic = Set.of("zombie", "skeleton", "spider", "creeper");
            assertEquals(basic, fullWave(g, 90).keySet());
            sn(g, "force threat 2");
            sn(g, "force phase 2");
            Set<String> hunt = Set.of("zombie", "skeleton", "spider", "creeper", "husk", "stray", "cave_spider", "witch");
            assertEquals(hunt, fullWave(g, 85).keySet());
            sn(g, "force threat 3");
            sn(g, "force phase 3");
            Map<String, Integer> midnight = fullWave(g, 75);
            assertTrue(midnight.keySet().containsAll(hunt), midnight.toString());
            // At Threat III in phase 3 there must be at least 2 pillagers, 1 vindicator and 2
            // witches.
            assertTrue(midnight.get("pillager") >= 2 && midnight.get("vindicator") >= 1 && midnight.get("witch") >= 2, midnight.toString());
            assertEquals(1, midnight.get("evoker"));
            // Exactly one evoker, 1 to 4 phantoms, no ravager and no nether type appear.
            assertTrue(midnight.get("phantom") >= 1 && midnight.get("phantom") <= 4, midnight.toString());
            assertFalse(midnight.containsKey("ravager"));
            assertTrue(midnight.keySet().stream().noneMatch(NETHER::contains), midnight.toString());
        }
    }

    @Test
    void initialBatchesFollowTheirQuotasAndNetherInvadersHoldTheirDedicatedFronts() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            g.ticks(2);
            int target = number(wave(g), "target");
            // The first batch is 40 percent of the target, rounded up. For a target of 30 that is
            // 12; 40 ticks later half the rest, rounded up, brings it to 21, and after 40 more it
            // reaches all 30.
            int first = (int) Math.ceil(target * 0.40);
            assertEquals(first, tried(wave(g)));
            g.ticks(40);
            assertEquals(first + (int) Math.ceil((target - first) / 2.0), tried(wave(g)));
            g.ticks(40);
            assertEquals(target, tried(wave(g)));
            sn(g, "force threat 4");
            g.ticks(2);
            target = number(wave(g), "target");
            // At Threat IV the batches are 35 percent, then 65 percent after 15 ticks, then the
            // rest within 50 more.
            assertEquals((int) Math.ceil(target * 0.35), tried(wave(g)));
            g.ticks(15);
            assertEquals((int) Math.ceil(target * 0.65), tried(wave(g)));
            g.ticks(50);
            String wave = wave(g);
            assertEquals(target, tried(wave));
            List<Mob> invaders = invaders(g);
            // Nether attempts that spawned or hit a limit stay within 30 percent of the target;
            // adding position failures, they reach at least 20 percent.
            int nether = invaders.size() + number(wave, "limit failures");
            assertTrue(nether <= Math.round(target * 0.3) && nether + number(wave, "position failures") >= Math.round(target * 0.2), wave);
            double sector = 2 * Math.PI / number(wave, "groups");
            for (Mob mob : invaders) {
                double angle = angle(mob, g.player);
                // Each invader lies in the first sector from the player's view, widened by 0.325
                // of a sector on each side plus 0.45 rad.
                assertTrue(angle >= -0.325 * sector - 0.45 && angle <= 1.325 * sector + 0.45, angle + " " + sector);
            }
        }
    }

    @Test
    void aFullHordePausesTheWaveUntilItIsBelow85Percent() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            g.ticks(90);
            sn(g, "force wave");
            g.ticks(90);
            sn(g, "force wave");
            g.ticks(90);
            List<Mob> mobs = marked(g);
            // Two forced waves on top of wave 1 fill the horde to its cap of 70 before the wave
            // reaches its target.
            assertEquals(70, mobs.size());
            String wave = wave(g);
            assertTrue(number(wave, "generated") < number(wave, "target"), wave);
            mobs.subList(0, 11).forEach(Entity::discard);
            g.ticks(60);
            // At 59 of 70 no mob is added in 60 ticks.
            assertEquals(59, marked(g).size());
            mobs.get(11).discard();
            g.ticks(60);
            // One more removal, down to 58, lets spawning resume, so the count rises again.
            assertTrue(marked(g).size() > 58);
        }
    }

    static void ring(TestGame g, Block block) {
        // Lays the block at y 64 on every column from radius 10 out to the edge of a square 26
        // blocks wide on each side. Water there makes spawn positions fail, and air clears them.
        for (int x = -26; x <= 26; x++) {
            for (int z = -26; z <= 26; z++) {
                if (Math.hypot(x, z) >= 10) {
                    g.server.overworld().setBlock(new BlockPos(x, 64, z), block.defaultBlockState());
                }
            }
        }
    }

    @Test
    void recoveryBatchesGoToTheQuadrantWithFewestMarkedMobs() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            sn(g, "force threat 3");
            ring(g, Blocks.WATER);
            g.ticks(105);
            String wave = wave(g);
            // With the ring flooded, every attempt of the wave failed on position.
            assertEquals(number(wave, "target"), number(wave, "position failures"));
            ring(g, Blocks.AIR);
            for (int batch = 0; batch < 4; batch++) {
                int[] counts = new int[4];
                List<Mob> before = marked(g);
                before.forEach(mob -> counts[quadrant(mob, g.player)]++);
                int fewest = 0;
                for (int quadrant = 1; quadrant < 4; quadrant++) {
                    // On a tie the lower quadrant index wins.
                    fewest = counts[quadrant] < counts[fewest] ? quadrant : fewest;
                }
                // The first recovery batch comes after 6 ticks, each later one after 40.
                g.ticks(batch == 0 ? 6 : 40);
                assertEquals(batch + 1, number(wave(g), "recovery batches"));
                double sector = 2 * Math.PI / number(wave, "groups");
                List<Mob> added = marked(g).stream().filter(mob -> !before.contains(mob)).toList();
                assertFalse(added.isEmpty());
                for (Mob mob : added) {
                    // Quadrant q is centred at q * pi/2 in angle. An entity at -x gives atan2(0,
                    // -1) - pi/2 = pi/2, which quadrant 1 (right) also gives.
                    double off = Math.IEEEremainder(angle(mob, g.player) - fewest * Math.PI / 2, 2 * Math.PI);
                    // Recovered mobs land within 0.825 of a sector plus 0.45 rad of that
                    // quadrant's centre.
                    assertTrue(Math.abs(off) <= 0.825 * sector + 0.45, batch + ": " + off);
                }
            }
        }
    }

    /** The quadrant around the player's view (+z): front 0, right 1, back 2, left 3. */
    static int quadrant(Entity entity, Entity player) {
        double forward = entity.getZ() - player.getZ();
        double right = player.getX() - entity.getX();
        // Ties go to front or back. For example, an entity 3 blocks toward -x and 3 toward +z has
        // forward 3 and right 3, so it is front (0).
        return Math.abs(forward) >= Math.abs(right) ? (forward >= 0 ? 0 : 2) : (right >= 0 ? 1 : 3);
    }

    @Test
    void onlyMobsOfAnOlderGenerationAreAbandonedWhenTheyReturn() {
        try (TestGame g = new TestGame(world)) {
            sn(g, "force start");
            g.ticks(2);
            int lost = marked(g).size();
            Mob old = marked(g).get(0);
            // A first-generation mob is sent to the Nether before the player dies.
            old.changeDimension(g.server.getLevel(Level.NETHER));
            g.player.die();
            g.ticks(1);
            g.player.respawn();
            // 201 ticks bring the replacement wave of a new generation.
            g.ticks(201);
            Mob fresh = marked(g).get(0);
            fresh.changeDimension(g.server.getLevel(Level.NETHER));
            fresh.changeDimension(g.server.overworld());
            old.changeDimension(g.server.overworld());
            // The old mob is removed on returning to the overworld, while the fresh one survives
            // its round trip.
            assertTrue(old.isRemoved());
            assertFalse(fresh.isRemoved());
            // The fresh mob keeps its 1.5 times max health.
            assertEquals(fresh.getType().maxHealth() * 1.5, fresh.getMaxHealth());
            // The abandoned count is still the number of mobs lost at death.
            assertTrue(sn(g, "debug nearby").get(0).endsWith("abandoned " + lost));
        }
    }

    @Test
    void theFinalBossAlternatesWithCompletedNightsAndAnExistingOneIsAdopted() {
        try (TestGame g = new TestGame(world)) {
            // Two time jumps, each followed by a tick, set up the completed nights that make the
            // drawn boss the Ender Dragon.
            g.command("time set 157000");
            g.ticks(1);
            g.command("time set 167000");
            g.ticks(1);
            finalSiege(g);
            for (int wave = 2; wave <= 4; wave++) {
                sn(g, "force wave");
            }
            g.ticks(1);
            assertEquals(1, marked(g, EntityTypes.ENDER_DRAGON).size());
            assertTrue(marked(g, EntityTypes.WITHER).isEmpty());
            // Attempts minus one, read one tick after wave 4 starts.
            int first = tried(wave(g)) - 1;
            g.ticks(25);
            int advance = tried(wave(g)) - 1;
            assertTrue(advance >= 250 && advance <= 300, "" + advance);
            // The first batch is the advance over six, rounded up; for example an advance of 270
            // gives 45.
            assertEquals((int) Math.ceil(advance / 6.0), first);
            g.ticks(10);
            int recovered = tried(wave(g)) - 1 - advance;
            // Ten more ticks add between 25 and 40 further attempts.
            assertTrue(recovered >= 25 && recovered <= 40, "" + recovered);
            sn(g, "force boss wither");
            List<Mob> withers = marked(g, EntityTypes.WITHER);
            for (int wave = 1; wave <= 4; wave++) {
                sn(g, "force wave");
            }
            g.ticks(1);
            assertEquals(withers, marked(g, EntityTypes.WITHER));
            assertTrue(marked(g, EntityTypes.ENDER_DRAGON).isEmpty());
            // Cycling the waves keeps the forced wither, adopting it instead of drawing a dragon,
            // and the composition lists one wither.
            assertEquals(1, composition(wave(g)).get("wither"));
        }
    }
}
