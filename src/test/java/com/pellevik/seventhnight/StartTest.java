/*
 * Loads the mod through ModLoader and drives a TestGame to check that the mod's command tree, tick
 * handler and client sky effect are all wired up, and that the Blood Moon controller exists only
 * while the server runs. The second test opens two TestGame sessions on the same temporary world
 * folder, so the forced start made in the first must be written to saved data when that server
 * stops and read back when the next one starts.
 */
package com.pellevik.seventhnight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir
    Path world;

    @Test
    void loaderBuildsTheModAndRegistersItsSubscribers() {
        List<Object> mods = ModLoader.loadMods(Dist.CLIENT);
        assertTrue(mods.stream().anyMatch(SeventhNight.class::isInstance));
        try (TestGame game = new TestGame(world)) {
            // The command tree and the tick handler only exist through SeventhNightEvents.
            assertEquals(List.of("[chat] Day 1, tick 0. Blood Moon inactive (natural). Next Blood Moon: day 7. "
                    + "Phase: None, progress 0%. Next stage: None."), game.command("seventhnight status"));
            game.command("seventhnight force start");
            // One tick lets the forced start reach the client, so the next frame draws the custom
            // sky.
            game.ticks(1);
            // BloodMoonClientEffects draws the sky once the event is on.
            assertEquals("custom", Minecraft.getInstance().lastFrame().sky());
        }
    }

    @Test
    void serverStartCreatesTheControllerFromSavedDataAndStopDiscardsIt() {
        try (TestGame game = new TestGame(world)) {
            assertTrue(BloodMoonController.get(game.server).isPresent());
            game.command("seventhnight force start");
        }
        try (TestGame game = new TestGame(world)) {
            BloodMoonController controller = BloodMoonController.get(game.server).orElseThrow();
            assertTrue(controller.isForced() && controller.isActive());
            game.server.stop();
            // Stopping must drop both the server-side controller and the client-side visual flag.
            assertFalse(BloodMoonController.get(game.server).isPresent());
            assertFalse(BloodMoonVisualState.active());
        }
    }
}
