/*
 * Tests Blood Moon timing, commands and saved state: the natural night of day 7, forced events,
 * phase and threat changes, the operator-only command tree and persistence across restarts on one
 * world folder. Most tests set the day time, step ticks and compare the chat, title, subtitle,
 * sound and actionbar lines that TestGame collects. status() and the debug lines read the
 * controller's state back. Two tests call BloodMoonSavedData and the phase and threat enums
 * directly, without a game.
 */
package com.pellevik.seventhnight;

import static com.pellevik.seventhnight.BloodMoonPhase.*;
import static com.pellevik.seventhnight.TestGame.count;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.DoubleStream;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BloodMoonNightTest {
    /**
     * Matched exactly by several tests, so a change to any message text must be made here too.
     */
    static final String STARTED = "[chat] The Blood Moon has risen!";
    static final String ENDED = "[chat] Dawn breaks. The Blood Moon fades.";
    static final String WARNING = "[chat] The moon will rise red tonight. Prepare your defences.";

    @TempDir
    Path world;

    /**
     * The status command answers with one chat line, taken with get(0).
     */
    static String status(TestGame game) {
        return game.command("seventhnight status").get(0);
    }

    @Test
    void naturalBloodMoonRunsOnTheSeventhNight() {
        try (TestGame game = new TestGame(world)) {
            // At 24000 ticks a day, 144000 is the start of day 7. After 12999 ticks only the
            // warning has shown; the next tick, 13000 into the day, starts the event.
            game.command("time set 144000");
            List<String> day = game.ticks(12_999);
            assertEquals(1, count(day, WARNING));
            assertEquals(0, count(day, STARTED));
            assertEquals(List.of(STARTED, "[title] Blood Moon", "[subtitle] Survive until dawn",
                    "[sound] minecraft:entity.wither.spawn", "[chat] Ascension: the first hordes stir."),
                    game.ticks(1).subList(0, 5));
            // The Ascension title follows 80 ticks after the start.
            assertEquals(0, count(game.ticks(79), "[title] Ascension"));
            assertEquals(1, count(game.ticks(1), "[title] Ascension"));
            // Hunt begins at 13000 + 2500 = 15500 (1 + 79 + 1 + 2419 + 1 ticks). That is a quarter
            // of the 10000-tick night ending at 23000, the 0.25 boundary of fromProgress. Midnight
            // follows at 18000, Final Siege at 20500 and dawn at 23000.
            assertEquals(0, count(game.ticks(2_419), "[chat] Hunt: the hordes are hunting you."));
            assertTrue(game.ticks(1).containsAll(List.of("[chat] Hunt: the hordes are hunting you.", "[title] Hunt")));
            assertEquals(1, count(game.ticks(2_500), "[chat] Midnight: the siege deepens."));
            assertEquals("[chat] Day 7, tick 18000. Blood Moon active (natural). Next Blood Moon: day 7. "
                    + "Phase: Midnight, progress 50%. Next stage: Final Siege.", status(game));
            assertEquals(1, count(game.ticks(2_500), "[chat] Final Siege: survive until dawn."));
            assertEquals(0, count(game.ticks(2_499), ENDED));
            assertEquals(1, count(game.ticks(1), ENDED));
            assertEquals("[chat] Day 7, tick 23000. Blood Moon inactive (natural). Next Blood Moon: day 14. "
                    + "Phase: None, progress 0%. Next stage: None.", status(game));
            // The fifth debug line shows threat II after one completed natural night, as
            // fromCompleted(1) gives.
            assertTrue(game.command("seventhnight debug nearby").get(4)
                    .startsWith("[chat] Threat: Threat II, completed natural Blood Moons 1, next Blood Moon day 14"));
        }
    }

    @Test
    void statusNamesDawnAsTheStageAfterTheFinalSiege() {
        try (TestGame game = new TestGame(world)) {
            // 164601 is tick 20601 of day 7: (20601 - 13000) / 10000 is 76%, inside Final Siege,
            // whose next stage is reported as Dawn.
            game.command("time set 164600");
            game.ticks(1);
            assertEquals("[chat] Day 7, tick 20601. Blood Moon active (natural). Next Blood Moon: day 7. "
                    + "Phase: Final Siege, progress 76%. Next stage: Dawn.", status(game));
        }
    }

    @Test
    void forceCommandsStartSwitchAndStopAnEvent() {
        try (TestGame game = new TestGame(world)) {
            // Phase, threat and stop all need a running forced event; each refusal is a single
            // chat line.
            assertEquals(List.of("[chat] Start a forced Blood Moon before choosing a phase."), game.command("seventhnight force phase 2"));
            assertEquals(List.of("[chat] Start a forced Blood Moon before choosing a threat level."), game.command("seventhnight force threat 2"));
            assertEquals(List.of("[chat] No forced Blood Moon is running."), game.command("seventhnight force stop"));

            assertEquals(List.of(STARTED, "[title] Blood Moon", "[subtitle] Survive until dawn",
                    "[sound] minecraft:entity.wither.spawn", "[chat] Ascension: the first hordes stir."),
                    game.command("seventhnight force start"));
            assertEquals(List.of("[chat] A forced Blood Moon is already running."), game.command("seventhnight force start"));
            assertEquals(1, count(game.ticks(80), "[title] Ascension"));
            // At threat I, Ascension's boss bar shows wave 1 of 2.
            assertTrue(Minecraft.getInstance().lastFrame().bossbars().get(0).name().startsWith("Blood Moon - Threat I - Ascension - Wave 1/2"));

            // Forcing phase 3 moves to Midnight and starts its first of 3 waves at once.
            assertEquals(List.of("[actionbar] Wave 1 of 3", "[sound] minecraft:event.raid.horn",
                    "[chat] Midnight: the siege deepens.", "[title] Midnight"), game.command("seventhnight force phase 3"));
            assertEquals(List.of("[chat] That phase is already selected."), game.command("seventhnight force phase 3"));
            // The integer argument is capped at 4, and its range check answers with its own
            // message.
            assertEquals(List.of("[chat] Integer must not be more than 4, found 9"), game.command("seventhnight force phase 9"));
            // The forced status keeps the real clock (day 1, tick 80) but reports the chosen phase
            // and its 50% progress.
            assertEquals("[chat] Day 1, tick 80. Blood Moon active (forced). Next Blood Moon: day 7. "
                    + "Phase: Midnight, progress 50%. Next stage: Final Siege.", status(game));

            assertEquals(List.of("[chat] Threat level set to Threat IV."), game.command("seventhnight force threat 4"));
            assertEquals(List.of("[chat] That threat level is already selected."), game.command("seventhnight force threat 4"));
            assertTrue(game.command("seventhnight debug nearby").get(4).startsWith("[chat] Threat: Threat IV"));

            assertEquals(List.of("[chat] The forced Blood Moon was stopped."), game.command("seventhnight force stop"));
            assertTrue(status(game).contains("Blood Moon inactive (natural)"));
            // The boss bar is gone from the frame after one more tick.
            game.ticks(1);
            assertEquals(List.of(), Minecraft.getInstance().lastFrame().bossbars());
        }
    }

    @Test
    void forcedEventIsStillForcedAfterARestart() {
        try (TestGame game = new TestGame(world)) {
            game.command("seventhnight force start");
            game.command("seventhnight force phase 2");
        }
        // Reopening the same folder keeps the event forced, so stop still works on it.
        try (TestGame game = new TestGame(world)) {
            assertEquals("[chat] Day 1, tick 0. Blood Moon active (forced). Next Blood Moon: day 7. "
                    + "Phase: Ascension, progress 0%. Next stage: Hunt.", status(game));
            assertEquals(List.of("[chat] The forced Blood Moon was stopped."), game.command("seventhnight force stop"));
        }
    }

    @Test
    void pendingBloodMoonRunsOnTheFirstNightSomeoneIsInTheOverworld() {
        try (TestGame game = new TestGame(world)) {
            // In the Nether, 100 ticks across the start time start nothing, and the debug line
            // marks the natural event pending.
            game.player.changeDimension(game.server.getLevel(Level.NETHER));
            game.command("time set 156999");
            assertEquals(0, count(game.ticks(100), STARTED));
            assertTrue(game.command("seventhnight debug nearby").get(5).endsWith("pending natural event yes"));
            // 167000 is tick 23000 of day 7, past the night, and the next Blood Moon becomes day
            // 8.
            game.command("time set 167000");
            game.ticks(1);
            assertTrue(status(game).contains("Blood Moon inactive (natural). Next Blood Moon: day 8."));
            game.player.changeDimension(game.server.overworld());
            // 180999 + 1 is tick 13000 of day 8; with the player back in the overworld, the
            // pending event starts there.
            game.command("time set 180999");
            assertEquals(1, count(game.ticks(1), STARTED));
            assertTrue(status(game).startsWith("[chat] Day 8, tick 13000. Blood Moon active (natural)"));
        }
    }

    @Test
    void debugPulseGivesItsFixedReply() {
        try (TestGame game = new TestGame(world)) {
            assertEquals(List.of("[chat] The pulse debug was replaced by /seventhnight debug nearby and debug wave."),
                    game.command("seventhnight debug pulse"));
        }
    }

    @Test
    void theCommandTreeNeedsOperatorPermission() {
        try (TestGame game = new TestGame(world)) {
            // A level-0 player gets no command tree, so both commands answer as unknown and the
            // event stays off.
            ServerPlayer guest = game.join("Guest", 0);
            assertEquals(List.of("[chat] Unknown or incomplete command, see below for error"),
                    game.command(guest, "seventhnight status"));
            assertEquals(List.of("[chat] Unknown or incomplete command, see below for error"),
                    game.command(guest, "seventhnight force start"));
            assertFalse(BloodMoonController.get(game.server).orElseThrow().isActive());
        }
    }

    @Test
    void naturalNightWaitsForAPlayerAndEndsUncountedWhenTheOverworldEmpties() {
        try (TestGame game = new TestGame(world)) {
            // With no player on the server, 100 ticks from the start of day 7 print nothing; the
            // warning appears once a player is placed.
            game.server.getPlayerList().remove(game.player);
            game.command("time set 144000");
            assertEquals(List.of(), game.ticks(100));
            game.server.getPlayerList().placeNewPlayer(game.player);
            assertEquals(List.of(WARNING), game.ticks(100));
            game.command("time set 156999");
            assertEquals(1, count(game.ticks(1), STARTED));
            // Leaving for the Nether just after the start ends the event at once. It is not
            // counted: completed stays 0 and the next night is still day 14.
            game.player.changeDimension(game.server.getLevel(Level.NETHER));
            assertEquals(1, count(game.ticks(1), ENDED));
            game.command("time set 166999");
            game.ticks(1);
            assertTrue(status(game).contains("Next Blood Moon: day 14."));
            assertEquals(0, BloodMoonController.get(game.server).orElseThrow().completedNaturalBloodMoons());
        }
    }

    @Test
    void forceStopHandsOverToTheNaturalNightDueNow() {
        try (TestGame game = new TestGame(world)) {
            BloodMoonController controller = BloodMoonController.get(game.server).orElseThrow();
            game.command("time set 155000");
            game.command("seventhnight force start");
            assertEquals(List.of("[chat] Threat level set to Threat I."), game.command("seventhnight force threat 1"));
            game.command("time set 156999");
            // While forced, reaching the natural start prints no second start. Stopping then hands
            // over to the natural night already due, which runs on and blocks a new forced start.
            assertEquals(0, count(game.ticks(1), STARTED));
            game.command("seventhnight force stop");
            assertTrue(status(game).contains("Blood Moon active (natural). Next Blood Moon: day 7. Phase: Ascension"));
            assertEquals(List.of("[chat] A natural Blood Moon is already running."), game.command("seventhnight force start"));
            game.command("time set 166999");
            assertEquals(1, count(game.ticks(1), ENDED));
            // That natural night counts when it ends, so threat rises to II.
            assertEquals(BloodMoonThreatLevel.LEVEL_2, controller.currentThreat());
        }
    }

    @Test
    void savedDataClaimsEachThingOnce() {
        // claimWarning succeeds once per day and refuses day 0. completeNaturalEvent succeeds only
        // after beginNaturalEvent for that day, and only once even if the day is begun again.
        // Waves are claimed per day, phase and index, and clearPhaseWaves frees one phase of one
        // day only.
        BloodMoonSavedData data = new BloodMoonSavedData();
        assertTrue(data.claimWarning(7));
        assertFalse(data.claimWarning(7));
        assertFalse(data.claimWarning(0));
        assertFalse(data.completeNaturalEvent(7));
        data.beginNaturalEvent(7);
        assertTrue(data.completeNaturalEvent(7));
        assertFalse(data.completeNaturalEvent(7));
        data.beginNaturalEvent(7);
        assertFalse(data.completeNaturalEvent(7));
        assertEquals(1, data.completedNaturalBloodMoons());
        assertTrue(data.claimWave(14, HUNT, 2));
        assertFalse(data.claimWave(14, HUNT, 2));
        assertTrue(data.claimWave(14, MIDNIGHT, 0));
        data.clearPhaseWaves(14, HUNT);
        assertTrue(data.hasWaveStarted(14, MIDNIGHT, 0));
        assertTrue(data.claimWave(14, HUNT, 2));
        assertTrue(data.claimWave(15, HUNT, 2));
    }

    @Test
    void savedDataSurvivesARestartOnTheSameWorld() {
        try (TestGame game = new TestGame(world)) {
            // Claims made through the controller's saved data in the first game must all still
            // hold in the second, along with the completion count and the pending flag.
            BloodMoonSavedData data = BloodMoonController.get(game.server).orElseThrow().savedData();
            data.claimWarning(7);
            data.beginNaturalEvent(7);
            data.completeNaturalEvent(7);
            data.schedulePendingNaturalEvent(14);
            data.markPendingNaturalEventActivated();
            data.claimWave(9, MIDNIGHT, 1);
        }
        try (TestGame game = new TestGame(world)) {
            BloodMoonSavedData data = BloodMoonController.get(game.server).orElseThrow().savedData();
            assertFalse(data.claimWarning(7));
            data.beginNaturalEvent(7);
            assertFalse(data.completeNaturalEvent(7));
            assertTrue(data.pendingNaturalEventActivated());
            assertFalse(data.claimWave(9, MIDNIGHT, 1));
            // Another wave index in the same day and phase is still free.
            assertTrue(data.claimWave(9, MIDNIGHT, 0));
            assertTrue(game.command("seventhnight debug nearby").get(4)
                    .startsWith("[chat] Threat: Threat II, completed natural Blood Moons 1, next Blood Moon day 14"));
        }
    }

    @Test
    void phaseAndThreatMappings() {
        // fromProgress splits the night into quarters: below 0.25 is Ascension, from 0.25 Hunt,
        // from 0.5 Midnight, and 0.75 up to 1 Final Siege.
        assertEquals(List.of(ASCENSION, ASCENSION, HUNT, MIDNIGHT, FINAL_SIEGE, FINAL_SIEGE),
                DoubleStream.of(0, 0.2499, 0.25, 0.5, 0.75, 1).mapToObj(BloodMoonPhase::fromProgress).toList());
        // The phases' wave masks must not overlap, must hold one bit per wave, and together must
        // fill exactly the low 12 bits.
        int bits = 0;
        for (BloodMoonPhase phase : BloodMoonPhase.values()) {
            assertEquals(phase, BloodMoonPhase.fromNumber(phase.number()));
            assertEquals(0, bits & phase.waveMask());
            assertEquals(phase.waveCount(), Integer.bitCount(phase.waveMask()));
            bits |= phase.waveMask();
        }
        assertEquals(0xFFF, bits);
        assertThrows(IllegalArgumentException.class, () -> BloodMoonPhase.fromNumber(5));
        assertEquals(List.of(HUNT, MIDNIGHT, FINAL_SIEGE), List.of(ASCENSION.next(), HUNT.next(), MIDNIGHT.next()));
        assertNull(FINAL_SIEGE.next());
        // Threat rises one level per completed natural night and stops at V: 0 gives I, 1 gives
        // II, 4 and 9 give V.
        assertEquals(List.of(BloodMoonThreatLevel.LEVEL_1, BloodMoonThreatLevel.LEVEL_2, BloodMoonThreatLevel.LEVEL_5, BloodMoonThreatLevel.LEVEL_5),
                List.of(BloodMoonThreatLevel.fromCompleted(0), BloodMoonThreatLevel.fromCompleted(1),
                        BloodMoonThreatLevel.fromCompleted(4), BloodMoonThreatLevel.fromCompleted(9)));
        // At threat III, Midnight wave targets run from 38 to 50.
        assertEquals(38, BloodMoonThreatLevel.LEVEL_3.minimumWaveTarget(MIDNIGHT));
        assertEquals(50, BloodMoonThreatLevel.LEVEL_3.maximumWaveTarget(MIDNIGHT));
    }
}
