/*
 * Tests what the client draws during the event: a custom sky with sun, blood moon and stars, sky
 * and cloud tints, redder and nearer outdoor fog, and a GUI overlay, plus the return to the
 * vanilla look outside the event or the overworld. Each test starts at tick 18000 through night(),
 * drives the server with ticks and reads Minecraft's last Frame. The fog fades in and out on
 * wall-clock time, so frames() sleeps between frames, and fadeOut() waits for zero fog strength
 * before taking a baseline.
 */
package com.pellevik.seventhnight;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Minecraft.Frame;
import net.minecraft.client.gui.GuiGraphicsExtractor.Fill;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.core.BlockPos;
import net.minecraft.data.AtlasIds;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ClientEffectsTest {
    @TempDir
    Path world;

    @Test
    void theSkyboxDrawsSunBloodMoonAndStarsAndTintsSkyAndCloudsByPhase() {
        try (TestGame game = night()) {
            game.command("seventhnight force start");
            Frame ascension = frame(game);
            assertEquals("custom", ascension.sky());
            Map<String, String> textures = ascension.draws().stream()
                    .filter(draw -> draw.label().startsWith("Seventh Night"))
                    .collect(Collectors.toMap(GpuDevice.Draw::label, draw -> String.valueOf(draw.texture())));
            assertEquals(Map.of("Seventh Night sun", AtlasIds.CELESTIALS.toString(),
                    "Seventh Night blood moon", "seventh_night:textures/environment/blood_moon.png",
                    "Seventh Night stars", "null"), textures);
            assertEquals(0x1D0B17, ascension.skyColor());
            assertEquals(0xFF221824, ascension.cloudColor());
            game.command("seventhnight force phase 4");
            // Forcing phase 4 switches to the Final Siege sky and cloud tints.
            Frame finalSiege = frame(game);
            assertEquals(0x2B0A15, finalSiege.skyColor());
            assertEquals(0xFF291722, finalSiege.cloudColor());
        }
    }

    @Test
    void outdoorFogTurnsRedderAndNearerByPhase() throws InterruptedException {
        try (TestGame game = night()) {
            Frame vanilla = fadeOut(game);
            game.command("seventhnight force start");
            Frame ascension = frames(game, 5);
            // After five frames, each fog channel has moved 6% of the way from vanilla toward the
            // event's red target; 0.06 is the strength cap reached in the strength test.
            assertEquals(vanilla.fogRed() + (0.34F - vanilla.fogRed()) * 0.06F, ascension.fogRed(), 1.0E-5F);
            assertEquals(vanilla.fogGreen() + (0.025F - vanilla.fogGreen()) * 0.06F, ascension.fogGreen(), 1.0E-5F);
            assertEquals(vanilla.fogBlue() + (0.045F - vanilla.fogBlue()) * 0.06F, ascension.fogBlue(), 1.0E-5F);
            // At strength 0.06 the far plane shrinks by 0.55 × 0.06 = 3.3% and the near plane by
            // 0.18 × 0.06 = 1.08%.
            assertEquals(0.967F, ascension.fogFar() / vanilla.fogFar(), 1.0E-5F);
            assertEquals(0.9892F, ascension.fogNear() / vanilla.fogNear(), 1.0E-5F);
            game.command("seventhnight force phase 4");
            Frame finalSiege = frames(game, 3);
            assertTrue(finalSiege.fogRed() > ascension.fogRed());
            assertTrue(finalSiege.fogFar() < ascension.fogFar() && finalSiege.fogNear() < ascension.fogNear());
        }
    }

    @Test
    void aFaintRedOverlayCoversTheGuiByPhase() {
        try (TestGame game = night()) {
            assertEquals(List.of(), frame(game).fills());
            game.command("seventhnight force start");
            // A full-screen fill at the 427 by 240 GUI size; only its leading byte changes between
            // phases, 08 in Ascension and 0F in Final Siege.
            assertEquals(List.of(new Fill(0, 0, 427, 240, 0x085A000A)), frame(game).fills());
            game.command("seventhnight force phase 4");
            assertEquals(List.of(new Fill(0, 0, 427, 240, 0x0F5A000A)), frame(game).fills());
        }
    }

    @Test
    void theEffectsShowOnlyInTheOverworldDuringTheEventAndReleaseTheSkyboxAfter() {
        try (TestGame game = night()) {
            Frame vanilla = frame(game);
            assertEquals("vanilla", vanilla.sky());
            game.command("seventhnight force start");
            assertEquals("custom", frame(game).sky());
            game.player.changeDimension(game.server.getLevel(Level.NETHER));
            // In the Nether the frame shows the vanilla sky, colours and no fills; back in the
            // overworld the custom sky returns.
            assertVanilla(vanilla, frame(game));
            game.player.changeDimension(game.server.overworld());
            assertEquals("custom", frame(game).sky());
            game.command("seventhnight force stop");
            assertVanilla(vanilla, frame(game));
            // After stop, every buffer labelled Seventh Night is closed and exactly one open Sky
            // disc buffer remains.
            List<GpuBuffer> buffers = RenderSystem.getDevice().buffers();
            assertTrue(buffers.stream().filter(buffer -> buffer.label().startsWith("Seventh Night")).allMatch(GpuBuffer::isClosed));
            assertEquals(1, buffers.stream().filter(buffer -> buffer.label().equals("Sky disc") && !buffer.isClosed()).count());
        }
    }

    @Test
    void fogStrengthRisesAndFallsAtItsRatesOnOneClockCappedPerUpdate() throws InterruptedException {
        try (TestGame game = night()) {
            fadeOut(game);
            game.command("seventhnight force start");
            // Frames are 0.15 s apart, but an update counts at most 0.1 s, so strength rises by
            // 0.016 per frame until the 0.06 cap.
            for (float expected : new float[] {0.016F, 0.032F, 0.048F, 0.06F, 0.06F}) {
                assertEquals(expected, strength(frames(game, 1)), 0.003F);
            }
            game.command("seventhnight force stop");
            // Falling is faster, 0.024 per frame: 0.06, 0.036, 0.012, then 0.
            for (float expected : new float[] {0.036F, 0.012F, 0.0F}) {
                assertEquals(expected, strength(frames(game, 1)), 0.003F);
            }
        }
    }

    @Test
    void waterBlindnessDarknessAnUnloadedChunkOrNoSkyAboveKeepTheVanillaFog() throws InterruptedException {
        try (TestGame game = night()) {
            ServerLevel level = game.server.overworld();
            BlockPos eyes = BlockPos.containing(game.player.getEyePosition());
            Frame vanilla = fadeOut(game);
            // Water at eye level before the event gives the underwater fog that the event must
            // later leave untouched.
            level.setBlock(eyes, Blocks.WATER.defaultBlockState());
            Frame water = frame(game);
            level.setBlock(eyes, Blocks.AIR.defaultBlockState());
            game.command("seventhnight force start");
            frames(game, 4);
            level.setBlock(eyes, Blocks.WATER.defaultBlockState());
            assertSameFog(water, frame(game));
            level.setBlock(eyes, Blocks.AIR.defaultBlockState());
            // Blindness and darkness must each give exactly the vanilla fog while the event runs.
            for (var effect : List.of(MobEffects.BLINDNESS, MobEffects.DARKNESS)) {
                game.player.addEffect(effect);
                assertSameFog(vanilla, frame(game));
                game.player.removeEffect(effect);
            }
            Mob far = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.NATURAL);
            far.setPos(1000.5D, 64.0D, 0.5D);
            // For a camera on a mob at x 1000.5, the fog event keeps the 192 far plane it was
            // given.
            ViewportEvent.RenderFog fog = new ViewportEvent.RenderFog(new Camera(far, Minecraft.getInstance().level),
                    FogType.ATMOSPHERIC, new AtmosphericFogEnvironment(), 128.0F, 192.0F);
            NeoForge.EVENT_BUS.post(fog);
            assertEquals(192.0F, fog.getFarPlaneDistance());
            // Stone two blocks above the eye block gives the vanilla fog; stone one block above
            // does not.
            assertSameFog(vanilla, roofed(game, eyes.above(2)));
            assertNotEquals(vanilla.fogFar(), roofed(game, eyes.above()).fogFar());
        }
    }

    /**
     * Tick 18000 is the middle of the night, so the sky is dark before any event starts.
     */
    private TestGame night() {
        TestGame game = new TestGame(world);
        game.command("time set 18000");
        return game;
    }

    /**
     * Runs one tick and returns the frame it rendered.
     */
    private static Frame frame(TestGame game) {
        game.ticks(1);
        return Minecraft.getInstance().lastFrame();
    }

    /** Frames 0.15 s apart, more than the 0.1 s an update may count. */
    private static Frame frames(TestGame game, int count) throws InterruptedException {
        // count - 1 sleeps and ticks here, plus the one in frame(), give count frames, each 150 ms
        // after the last.
        for (int i = 1; i < count; i++) {
            Thread.sleep(150);
            game.ticks(1);
        }
        Thread.sleep(150);
        return frame(game);
    }

    private static Frame fadeOut(TestGame game) throws InterruptedException {
        Frame frame = frames(game, 1);
        // Repeats until strength reads zero, so the baseline carries no event fog.
        while (strength(frame) > 0.0F) {
            frame = frames(game, 1);
        }
        return frame;
    }

    private static float strength(Frame frame) {
        // Inverts far = 192 × (1 - 0.55 × strength): a far plane of 192 gives 0, and 185.664 gives
        // 0.06.
        return (1.0F - frame.fogFar() / 192.0F) / 0.55F;
    }

    private static Frame roofed(TestGame game, BlockPos roof) {
        ServerLevel level = game.server.overworld();
        // The stone stays for one frame only and is removed, so later frames are unaffected.
        level.setBlock(roof, Blocks.STONE.defaultBlockState());
        Frame frame = frame(game);
        level.setBlock(roof, Blocks.AIR.defaultBlockState());
        return frame;
    }

    private static void assertSameFog(Frame expected, Frame actual) {
        // Colour, near and far are compared as one list, so a failure shows all three values.
        assertEquals(List.of(expected.fogColor(), expected.fogNear(), expected.fogFar()),
                List.of(actual.fogColor(), actual.fogNear(), actual.fogFar()));
    }

    private static void assertVanilla(Frame vanilla, Frame frame) {
        // Sky mode, both colours and the fills must all match the vanilla frame.
        assertEquals(List.of("vanilla", vanilla.skyColor(), vanilla.cloudColor(), List.of()),
                List.of(frame.sky(), frame.skyColor(), frame.cloudColor(), frame.fills()));
    }
}
