// Stand-in for Minecraft's SkyRenderer, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.resources.model.AtlasManager;
import net.minecraft.data.AtlasIds;

/**
 * The vanilla sky: owns one vertex buffer per part, made on the device, and records a draw for each part
 * it renders. close() releases the buffers.
 */
public class SkyRenderer implements AutoCloseable {
    private static final int STAR_QUADS = 1500;

    private final TextureAtlas celestials;
    private final RenderTarget target;
    private final RenderSystem.AutoStorageIndexBuffer indices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
    private final GpuBuffer skyDisc = quadBuffer("Sky disc", 1);
    private final GpuBuffer sunriseFan = quadBuffer("Sunrise and sunset", 1);
    private final GpuBuffer celestialQuad = quadBuffer("Celestial quad", 1);
    private final GpuBuffer stars = quadBuffer("Stars", STAR_QUADS);
    private final GpuBuffer darkDisc = quadBuffer("Dark disc", 1);

    public SkyRenderer(TextureManager textureManager, AtlasManager atlasManager, RenderTarget target) {
        this.celestials = atlasManager.getAtlasOrThrow(AtlasIds.CELESTIALS);
        this.target = target;
    }

    public void renderSkyDisc(int skyColor) {
        // skyColor is ignored here; Minecraft passes it to the shader as the colour of the disc.
        draw("Sky disc", RenderPipelines.SKY, skyDisc, null);
    }

    /** Draws the glow only when its colour has some alpha (the sun near the horizon). */
    public void renderSunriseAndSunset(PoseStack poseStack, float sunAngle, int sunriseAndSunsetColor) {
        // The pose stack and sun angle are ignored; Minecraft turns the glow with them.
        if ((sunriseAndSunsetColor >>> 24) != 0) {
            draw("Sunrise and sunset", RenderPipelines.SUNRISE_SUNSET, sunriseFan, null);
        }
    }

    /** The vanilla sun, moon and stars, which the host draws when no custom sky replaces them. */
    public void renderSunMoonAndStars(SkyRenderState state) {
        // Of the state only starBrightness is read; Minecraft also applies the angles and rain
        // brightness.
        draw("Sun", RenderPipelines.CELESTIAL, celestialQuad, celestials.getTextureView());
        draw("Moon", RenderPipelines.CELESTIAL, celestialQuad, celestials.getTextureView());
        if (state.starBrightness > 0.0F) {
            draw("Stars", RenderPipelines.STARS, stars, null);
        }
    }

    public void renderDarkDisc() {
        draw("Dark disc", RenderPipelines.SKY, darkDisc, null);
    }

    private void draw(String label, RenderPipeline pipeline, GpuBuffer vertices, GpuTextureView texture) {
        int indexCount = vertices.size() / DefaultVertexFormat.POSITION.getVertexSize() / 4 * 6;
        try (RenderPass pass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                () -> label, target.getColorTextureView(), Optional.empty(), target.getDepthTextureView(), OptionalDouble.empty())) {
            pass.setPipeline(pipeline);
            if (texture != null) {
                pass.bindTexture("Sampler0", texture, celestials.getSampler());
            }
            pass.setVertexBuffer(0, vertices.slice());
            pass.setIndexBuffer(indices.getBuffer(indexCount), indices.type());
            pass.drawIndexed(indexCount, 1, 0, 0, 0);
        }
    }

    private static GpuBuffer quadBuffer(String label, int quads) {
        // The vertex data stays all zero bytes, where Minecraft writes the disc, quad and star
        // positions.
        ByteBuffer data = ByteBuffer.allocate(quads * 4 * DefaultVertexFormat.POSITION.getVertexSize());
        return RenderSystem.getDevice().createBuffer(() -> label, GpuBuffer.USAGE_VERTEX, data);
    }

    @Override
    public void close() {
        for (GpuBuffer buffer : List.of(skyDisc, sunriseFan, celestialQuad, stars, darkDisc)) {
            buffer.close();
        }
    }
}
