// Stand-in for Minecraft's Minecraft (the client), written from the mod's calls; not the game's code.
package net.minecraft.client;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.fog.environment.FogEnvironment;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.material.FogType;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;

/**
 * The client of single player: it sees the local player's level and renders a frame on request, keeping what
 * the frame produced in {@link #lastFrame()}.
 */
public class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    private static final int DAY_SKY = 0x78A7FF;
    private static final int NIGHT_SKY = 0x0A0D1A;
    private static final int DAY_CLOUDS = 0xFFFFFF;
    private static final int NIGHT_CLOUDS = 0x1A1A26;
    private static final int SUNRISE = 0xFF8040;
    private static final int WATER_FOG = 0x3F76E4;
    private static final int LAVA_FOG = 0x991A00;
    private static final float FOG_FAR = 192.0F;
    private static final float FOG_NEAR = FOG_FAR - 64.0F;
    private static final FogEnvironment FLUID_FOG = new FogEnvironment() {
    };

    public ClientLevel level;
    public final GameRenderer gameRenderer = new GameRenderer();
    /**
     * Minecraft's client keeps a LocalPlayer; this stub keeps the server's own player.
     */
    public ServerPlayer player;
    private final TextureManager textureManager = new TextureManager();
    private final AtlasManager atlasManager = new AtlasManager();
    private ServerLevel levelSource;
    private SkyRenderer vanillaSky;
    private Frame lastFrame;

    public static Minecraft getInstance() {
        return INSTANCE;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public AtlasManager getAtlasManager() {
        return atlasManager;
    }

    /** The local player; null (at server stop) also drops the client's level. */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
        if (player == null) {
            level = null;
            levelSource = null;
        }
    }

    /** The results of the last frame rendered, or null before the first. */
    public Frame lastFrame() {
        return lastFrame;
    }

    /** One client frame; nothing happens without a local player. */
    public void renderFrame() {
        if (player == null) {
            return;
        }
        // Minecraft fills its ClientLevel from network packets; here a new one wraps the player's
        // server level whenever that level changes.
        if (levelSource != player.level()) {
            levelSource = player.level();
            level = new ClientLevel(levelSource);
        }

        long time = Math.floorMod(level.getDayTime(), 24000L);
        // The sun is overhead (angle 0) at tick 6000 and underfoot at 18000.
        float sunAngle = (float) (Math.PI * 2.0D * (time / 24000.0D - 0.25D));
        float height = (float) Math.cos(sunAngle);
        float daylight = Math.clamp(height * 2.0F + 0.5F, 0.0F, 1.0F);
        float horizonGlow = Math.clamp(1.0F - Math.abs(height) / 0.4F, 0.0F, 1.0F);

        LevelRenderState state = new LevelRenderState();
        SkyRenderState sky = state.skyRenderState;
        // Minecraft takes the sky colour from biome and weather; here it is only a night-to-day
        // blend of two fixed colours.
        int vanillaSkyColor = blendRgb(NIGHT_SKY, DAY_SKY, daylight);
        sky.skyColor = vanillaSkyColor;
        sky.sunAngle = sunAngle;
        sky.moonAngle = sunAngle + (float) Math.PI;
        sky.starAngle = sunAngle;
        sky.starBrightness = (1.0F - daylight) * 0.5F;
        // Fixed at 1 here; Minecraft lowers it as rain sets in.
        sky.rainBrightness = 1.0F;
        sky.sunriseAndSunsetColor = Math.round(horizonGlow * 255.0F) << 24 | SUNRISE;
        // Always false here; Minecraft sets it when the player's eyes are below the level's
        // horizon height.
        sky.shouldRenderDarkDisc = false;
        // Minecraft also darkens clouds in rain and thunder; here only daylight blends them.
        state.cloudColor = 0xFF000000 | blendRgb(NIGHT_CLOUDS, DAY_CLOUDS, daylight);
        state.shouldResetSkyRenderer = false;
        NeoForge.EVENT_BUS.post(new ExtractLevelRenderStateEvent(state));

        CustomSkyboxRenderer custom = state.customSkyboxRenderer;
        String skyDrawn;
        if (custom != null && custom.renderSky(state, sky, new Matrix4f(), () -> { })) {
            skyDrawn = "custom";
        } else {
            renderVanillaSky(sky);
            skyDrawn = "vanilla";
        }
        List<GpuDevice.Draw> draws = RenderSystem.getDevice().takeDraws();

        Camera camera = new Camera(player, level);
        FogType fluid = camera.getFluidInCamera();
        int fogColor = switch (fluid) {
            case WATER -> WATER_FOG;
            case LAVA -> LAVA_FOG;
            // Minecraft starts from the biome's fog colour; here open-air fog is the sky colour
            // lightened by daylight.
            default -> blendRgb(vanillaSkyColor, 0xFFFFFF, daylight * 0.25F);
        };
        ViewportEvent.ComputeFogColor fogColorEvent = new ViewportEvent.ComputeFogColor(
                camera, (fogColor >> 16 & 0xFF) / 255.0F, (fogColor >> 8 & 0xFF) / 255.0F, (fogColor & 0xFF) / 255.0F);
        NeoForge.EVENT_BUS.post(fogColorEvent);

        ViewportEvent.RenderFog fogEvent = switch (fluid) {
            case WATER -> new ViewportEvent.RenderFog(camera, FogType.WATER, FLUID_FOG, 0.0F, 96.0F);
            case LAVA -> new ViewportEvent.RenderFog(camera, FogType.LAVA, FLUID_FOG, 0.0F, 2.0F);
            // Fixed distances; Minecraft derives atmospheric fog distances from the render
            // distance.
            default -> new ViewportEvent.RenderFog(camera, FogType.ATMOSPHERIC, new AtmosphericFogEnvironment(), FOG_NEAR, FOG_FAR);
        };
        NeoForge.EVENT_BUS.post(fogEvent);

        GuiGraphicsExtractor gui = new GuiGraphicsExtractor();
        NeoForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));

        List<Frame.Bossbar> bossbars = player.connection.bossEvents().stream()
                .filter(event -> event.isVisible())
                .map(event -> new Frame.Bossbar(event.getName().getString(), event.getProgress()))
                .toList();
        lastFrame = new Frame(sky.skyColor, state.cloudColor,
                fogColorEvent.getRed(), fogColorEvent.getGreen(), fogColorEvent.getBlue(),
                fogEvent.getNearPlaneDistance(), fogEvent.getFarPlaneDistance(),
                gui.fills(), skyDrawn, draws, bossbars);
    }

    private void renderVanillaSky(SkyRenderState sky) {
        if (vanillaSky == null) {
            vanillaSky = new SkyRenderer(textureManager, atlasManager, gameRenderer.mainRenderTarget());
        }
        vanillaSky.renderSkyDisc(sky.skyColor);
        vanillaSky.renderSunriseAndSunset(new PoseStack(), sky.sunAngle, sky.sunriseAndSunsetColor);
        vanillaSky.renderSunMoonAndStars(sky);
        if (sky.shouldRenderDarkDisc) {
            vanillaSky.renderDarkDisc();
        }
    }

    private static int blendRgb(int from, int to, float amount) {
        int red = Math.round((from >> 16 & 0xFF) + ((to >> 16 & 0xFF) - (from >> 16 & 0xFF)) * amount);
        int green = Math.round((from >> 8 & 0xFF) + ((to >> 8 & 0xFF) - (from >> 8 & 0xFF)) * amount);
        int blue = Math.round((from & 0xFF) + ((to & 0xFF) - (from & 0xFF)) * amount);
        return red << 16 | green << 8 | blue;
    }

    /** What one client frame produced: colours as drawn, fog after the fog events, fills, draws and bossbars. */
    public record Frame(
            int skyColor,
            int cloudColor,
            float fogRed,
            float fogGreen,
            float fogBlue,
            float fogNear,
            float fogFar,
            List<GuiGraphicsExtractor.Fill> fills,
            String sky,
            List<GpuDevice.Draw> draws,
            List<Bossbar> bossbars
    ) {
        public record Bossbar(String name, float progress) {
        }

        public int fogColor() {
            return channel(fogRed) << 16 | channel(fogGreen) << 8 | channel(fogBlue);
        }

        /** One line: sky, clouds, fog colour and far plane, GUI fills, which sky and its draws, bossbars. */
        public String screenLine() {
            String gui = fills.isEmpty() ? "none" : fills.stream()
                    .map(fill -> String.format(Locale.ROOT, "%02x/%06x", fill.argb() >>> 24, fill.argb() & 0xFFFFFF))
                    .collect(Collectors.joining(","));
            String drawn = draws.stream().map(GpuDevice.Draw::label).collect(Collectors.joining(","));
            String bars = bossbars.isEmpty() ? "none" : bossbars.stream()
                    .map(bar -> String.format(Locale.ROOT, "\"%s\" %.2f", bar.name(), bar.progress()))
                    .collect(Collectors.joining(", "));
            return String.format(Locale.ROOT, "[screen] sky=#%06x clouds=#%08x fog=#%06x far=%.1f gui=%s skybox=%s(%s) bossbar=%s",
                    skyColor & 0xFFFFFF, cloudColor, fogColor(), fogFar, gui, sky, drawn, bars);
        }

        private static int channel(float value) {
            return Math.round(Math.clamp(value, 0.0F, 1.0F) * 255.0F);
        }
    }
}
