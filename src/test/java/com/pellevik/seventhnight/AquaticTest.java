/*
 * Tests the aquatic side of the Blood Moon: drowned, phantom and guardian groups around a swimming
 * player or a boat rider. Results are read from the chat lines of the nearby debug command and
 * from the mobs that TestGame finds under the aquatic tag. Each test opens a fresh TestGame on a
 * temporary world folder, places the player, forces an event (sometimes with a threat or phase
 * choice), then advances server ticks. The helpers share no state beyond the game passed in.
 */
package com.pellevik.seventhnight;

import static com.pellevik.seventhnight.TestGame.number;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AquaticTest {
    @TempDir
    Path world;

    /**
     * Returns the mobs of one type that TestGame lists under the aquatic tag; tests compare their
     * number and positions with the counts shown in the debug lines.
     */
    private static List<Mob> aquatic(TestGame game, EntityType<?> type) {
        return game.tagged("seventh_night:blood_moon_aquatic", type);
    }

    /**
     * Runs the nearby debug command and keeps the first chat line that starts with the label, such
     * as Aquatic or Boat; orElseThrow fails the test at once when the line is absent.
     */
    private static String line(TestGame game, String start) {
        return game.command("seventhnight debug nearby").stream()
                .filter(shown -> shown.startsWith("[chat] " + start)).findFirst().orElseThrow();
    }

    /**
     * Seats the player in a new oak boat at (x, y, 0.5) and sets their facing before the forced
     * start, so the boat plan has a rider from the first tick. Each extra argument becomes a force
     * subcommand such as "threat 5" or "phase 4"; these are only accepted once a forced event
     * runs.
     */
    private static AbstractBoat boat(TestGame game, double x, double y, float yRot, String... commands) {
        AbstractBoat boat = EntityTypes.OAK_BOAT.create(game.server.overworld(), EntitySpawnReason.NATURAL);
        boat.setPos(x, y, 0.5D);
        game.server.overworld().addFreshEntity(boat);
        game.player.startRiding(boat);
        game.player.setRot(yRot, 0.0F);
        game.command("seventhnight force start");
        for (String command : commands) {
            game.command("seventhnight force " + command);
        }
        return boat;
    }

    /**
     * Moves boat and rider together to the same x at height 63, the surface height the boat tests
     * use.
     */
    private static void move(TestGame game, AbstractBoat boat, double x) {
        boat.setPos(x, 63.0D, 0.5D);
        game.player.setPos(x, 63.0D, 0.5D);
    }

    @Test
    void swimmingInTheOceanBringsDrownedInWaterNearby() {
        try (TestGame game = new TestGame(world)) {
            game.player.setPos(300.5D, 55.0D, 0.5D);
            // The swimming flag is what makes the debug line report movement swimming instead of
            // in water.
            game.player.setSwimming(true);
            game.command("seventhnight force start");
            // 100 ticks in water pass the 80-tick contact threshold tested below, and 100 / 20
            // gives the 5s shown, with one of three groups spawned.
            game.ticks(100);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: active, 5s in water, movement swimming, groups 1/3"));
            List<Mob> drowned = aquatic(game, EntityTypes.DROWNED);
            assertTrue(drowned.size() >= 3);
            for (Mob mob : drowned) {
                // Horizontal distance only: every drowned must stand 12 to 24 blocks from the
                // player and still be in water.
                double distance = Math.hypot(mob.getX() - 300.5D, mob.getZ() - 0.5D);
                assertTrue(distance >= 12.0D && distance <= 24.0D && mob.isInWater(), mob.position().toString());
            }
        }
    }

    @Test
    void aMovingBoatOverDeepOceanIsInterceptedAheadAndBeside() {
        try (TestGame game = new TestGame(world)) {
            // Threat 5 in phase 4, the final siege, is the setting in which the later check
            // expects one guardian.
            AbstractBoat boat = boat(game, 420.5D, 63.0D, 0.0F, "threat 5", "phase 4");
            // A speed of 0.5 along x is above the view fallback tested below, so the plan follows
            // the motion: direction 1.00,0.00, intercept 30.
            boat.setDeltaMovement(new Vec3(0.5D, 0.0D, 0.0D));
            game.ticks(80);
            String first = line(game, "Boat");
            assertTrue(first.startsWith("[chat] Boat: speed 0.500, direction 1.00,0.00, intercept 30 blocks"), first);
            assertTrue(first.contains("groups 1/6") && first.contains("lateral 1, behind 0")
                    && first.contains("guardians near 0"), first);
            double x = game.player.getX();
            List<Mob> drowned = aquatic(game, EntityTypes.DROWNED);
            // Every drowned is more than 10 blocks ahead along +x; at least one stands off the
            // route (|z| at least 8) and one near it (|z| at most 5), matching lateral 1, behind
            // 0.
            assertTrue(drowned.stream().allMatch(mob -> mob.getX() > x + 10.0D));
            assertTrue(drowned.stream().anyMatch(mob -> Math.abs(mob.getZ() - 0.5D) >= 8.0D));
            assertTrue(drowned.stream().anyMatch(mob -> Math.abs(mob.getZ() - 0.5D) <= 5.0D));
            List<Mob> phantoms = aquatic(game, EntityTypes.PHANTOM);
            assertFalse(phantoms.isEmpty());
            // No phantom is below the surface height of 63.
            assertTrue(phantoms.stream().allMatch(mob -> mob.getY() >= 63.0D));
            // 60 more ticks add a second group and with it one guardian, seen both in the debug
            // line and in the tag query.
            game.ticks(60);
            String second = line(game, "Boat");
            assertTrue(second.contains("groups 2/6") && second.contains("guardians near 1"), second);
            assertEquals(1, aquatic(game, EntityTypes.GUARDIAN).size());
        }
    }

    @Test
    void aquaticModeStartsAfter80ContactTicksAndEndsAfter60DryOnes() {
        try (TestGame game = new TestGame(world)) {
            game.player.setPos(300.5D, 55.0D, 0.5D);
            game.command("seventhnight force start");
            game.ticks(50);
            game.player.setPos(0.5D, 64.0D, 0.5D);
            // 50 wet ticks, then 59 dry ones, still show 2s (50 / 20 rounded down); 59 is one
            // short of the 60 dry ticks that would end the count.
            game.ticks(59);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: inactive, 2s in water, movement none"));
            game.player.setPos(300.5D, 55.0D, 0.5D);
            // 29 more wet ticks make 79 in all (3s); one more reaches 80 and the mode turns active
            // at 4s.
            game.ticks(29);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: inactive, 3s in water, movement in water"));
            game.ticks(1);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: active, 4s"));
            game.player.setPos(0.5D, 64.0D, 0.5D);
            // Active mode survives 59 dry ticks; the 60th ends it and clears the water time to 0s.
            game.ticks(59);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: active, 4s in water, movement none"));
            game.ticks(1);
            assertTrue(line(game, "Aquatic").startsWith("[chat] Aquatic: inactive, 0s"));
        }
    }

    @Test
    void theBoatPlanFollowsTheSpeedOrTheViewAndClampsTheInterceptDistance() {
        try (TestGame game = new TestGame(world)) {
            AbstractBoat boat = boat(game, 300.5D, 63.0D, 90.0F);
            // Each motion is kept for one tick, and the speed shown is its horizontal length. Up
            // to 0.01 the view direction is kept (yRot 90 gives -1,0); at 0.011 the motion's
            // direction takes over. (0.3, 0.4) has length 0.5, direction 0.6,0.8 and intercept 30.
            // (0.9, 1.2) has length 1.5, but its intercept is held at 36, while slow cases stay at
            // 20.
            double[][] motions = {{0.0D, 0.0D}, {0.01D, 0.0D}, {0.011D, 0.0D}, {0.3D, 0.4D}, {0.9D, 1.2D}};
            String[] shown = {"0.000, direction -1.00,0.00, intercept 20", "0.010, direction -1.00,0.00, intercept 20",
                    "0.011, direction 1.00,0.00, intercept 20", "0.500, direction 0.60,0.80, intercept 30",
                    "1.500, direction 0.60,0.80, intercept 36"};
            for (int index = 0; index < motions.length; index++) {
                boat.setDeltaMovement(new Vec3(motions[index][0], 0.0D, motions[index][1]));
                game.ticks(1);
                assertTrue(line(game, "Boat").startsWith("[chat] Boat: speed " + shown[index] + " blocks"), shown[index]);
            }
        }
    }

    @Test
    void boatSearchesTrySectorsInOrderWithTheirBudgetsAndFailedGroupsRetryAfter40Ticks() {
        try (TestGame game = new TestGame(world)) {
            // A single water block at the origin holds the boat, but the search around it finds no
            // water, so the first group fails with no water.
            game.server.overworld().setBlock(new BlockPos(0, 63, 0), Blocks.WATER.defaultBlockState());
            AbstractBoat boat = boat(game, 0.5D, 64.0D, 90.0F);
            game.ticks(80);
            String failed = line(game, "Aquatic");
            assertTrue(failed.contains("groups 0/6, cooldown 2s") && failed.contains("generated 0,")
                    && failed.endsWith("last failure: no water"), failed);
            // The failed attempts total 20 per planned mob here, and 18 per planned mob after the
            // retry.
            assertEquals(20 * number(failed, "last planned"), number(failed, "failed attempts"));
            move(game, boat, 210.5D);
            // After 40 ticks the 2s cooldown has passed, and the group is retried at x 210.5; its
            // success sets a 6s cooldown.
            game.ticks(40);
            String retried = line(game, "Aquatic");
            int planned = number(retried, "last planned");
            assertTrue(retried.contains("groups 1/6, cooldown 6s") && retried.contains("generated " + planned + ","), retried);
            assertEquals(18 * planned, number(retried, "failed attempts"));
            // With ahead and lateral both 0, every mob of the retried group came from the behind
            // sector.
            assertTrue(line(game, "Boat").contains("last ahead 0, lateral 0, behind " + planned));
        }
    }

    @Test
    void aGroupCountsOnlyWhenHalfItsPlanSpawns() {
        try (TestGame game = new TestGame(world)) {
            ServerLevel level = game.server.overworld();
            List<Mob> crowd = new ArrayList<>();
            // 199 zombies fill the level so that the aquatic spawn stops on the global limit after
            // one mob; discarding two of them below leaves room for two.
            for (int index = 0; index < 199; index++) {
                Mob zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
                zombie.setPos(300.5D, 80.0D, 0.5D);
                level.addFreshEntity(zombie);
                crowd.add(zombie);
            }
            // At threat 2 the seeded world plans 3 first: 1 spawned is under half, though 3 / 2 rounded down is 1.
            boat(game, 300.5D, 63.0D, 90.0F, "threat 2");
            game.ticks(80);
            String partial = line(game, "Aquatic");
            assertTrue(partial.contains("groups 0/6, cooldown 2s") && partial.contains("generated 1,")
                    && partial.endsWith("last failure: global limit"), partial);
            // With two zombies gone the retry spawns 2, which counts as a group where 1 of the
            // planned 3 did not.
            crowd.get(0).discard();
            crowd.get(1).discard();
            game.ticks(40);
            String half = line(game, "Aquatic");
            assertTrue(half.contains("groups 1/6, cooldown 6s") && half.contains("generated 2,"), half);
        }
    }

    @Test
    void guardiansComeOnlyInFinalSiegeOnDeepRoutesAndPhantomsOnlyUnderOpenSky() {
        try (TestGame game = new TestGame(world)) {
            // Facing yRot -90 points the plan to +x. In midnight, 160 ticks bring two groups with
            // phantoms but no guardian.
            AbstractBoat boat = boat(game, 450.5D, 63.0D, -90.0F, "threat 5", "phase 3");
            game.ticks(160);
            String midnight = line(game, "Boat");
            assertTrue(midnight.contains("groups 2/6") && midnight.contains("guardians near 0"), midnight);
            assertTrue(number(midnight, "phantoms near") > 0, midnight);
            game.command("seventhnight force phase 4");
            // Facing -x from x 385.5, with stone at height 70 over the boat, 140 ticks leave the
            // count at 2 with neither phantoms nor guardians near, while every planned mob was
            // generated.
            move(game, boat, 385.5D);
            game.player.setRot(90.0F, 0.0F);
            BlockPos roof = new BlockPos(385, 70, 0);
            game.server.overworld().setBlock(roof, Blocks.STONE.defaultBlockState());
            game.ticks(140);
            String covered = line(game, "Boat");
            assertTrue(covered.contains("groups 2/6") && covered.contains("phantoms near 0, guardians near 0"), covered);
            String plan = line(game, "Aquatic");
            assertEquals(number(plan, "last planned"), number(plan, "generated"), plan);
            // Facing +x again without the roof brings a third group with phantoms, and 60 ticks
            // later a fourth with one guardian.
            game.player.setRot(-90.0F, 0.0F);
            game.server.overworld().setBlock(roof, Blocks.AIR.defaultBlockState());
            game.ticks(60);
            String third = line(game, "Boat");
            assertTrue(third.contains("groups 3/6") && third.contains("guardians near 0"), third);
            assertTrue(number(third, "phantoms near") > 0, third);
            game.ticks(60);
            String fourth = line(game, "Boat");
            assertTrue(fourth.contains("groups 4/6") && fourth.contains("guardians near 1"), fourth);
        }
    }

    @Test
    void unseenBoatMobsBeyond96BlocksAreRemoved() {
        try (TestGame game = new TestGame(world)) {
            AbstractBoat boat = boat(game, 450.5D, 63.0D, -90.0F);
            game.ticks(80);
            List<Mob> first = aquatic(game, EntityTypes.DROWNED);
            // Stone at the eye block of every drowned but the first hides those from view; the
            // first stays visible.
            for (Mob hidden : first.subList(1, first.size())) {
                game.server.overworld().setBlock(BlockPos.containing(hidden.getEyePosition()), Blocks.STONE.defaultBlockState());
            }
            // While the boat stands still, nothing is removed, though most drowned are unseen,
            // because none is yet 96 blocks away.
            game.ticks(120);
            assertTrue(first.stream().noneMatch(Entity::isRemoved));
            assertTrue(line(game, "Boat").contains("distant removed 0"));
            // Moving at 1.5 blocks per tick for 120 ticks leaves the hidden drowned past 96
            // blocks, so they are removed; the visible one is kept.
            boat.setDeltaMovement(new Vec3(1.5D, 0.0D, 0.0D));
            game.ticks(120);
            assertFalse(first.get(0).isRemoved());
            assertTrue(first.subList(1, first.size()).stream().allMatch(Entity::isRemoved));
            assertTrue(line(game, "Boat").contains("distant removed " + (first.size() - 1)));
        }
    }
}
