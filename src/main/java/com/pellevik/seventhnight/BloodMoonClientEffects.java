/*
 * Draws client-side blood moon visuals in the overworld while BloodMoonVisualState reports the
 * event active. The effects are a custom sky, red-blended sky and cloud colors, red and shorter
 * outdoor fog, and a faint red screen overlay. Each frame, render-state extraction either installs
 * the shared sky renderer or closes it to free its GPU buffers. The custom sky redraws the vanilla
 * sky disc and sunrise glow, its own sun and stars, and a fixed blood moon texture in place of the
 * moon. Both fog events step one shared, eased fog strength by wall-clock time, so the fog fades
 * in and out smoothly instead of switching.
 */
package com.pellevik.seventhnight;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.SkyRenderer;
import net.minecraft.client.renderer.fog.environment.AtmosphericFogEnvironment;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.client.renderer.state.level.SkyRenderState;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.data.AtlasIds;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.CustomSkyboxRenderer;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fStack;
import org.joml.Matrix4fc;
import org.joml.Vector3f;
import org.joml.Vector4f;

@EventBusSubscriber(modid = SeventhNight.MOD_ID, value = Dist.CLIENT)
final class BloodMoonClientEffects {
    /**
     * Sampled with the full 0..1 UV range, so the whole image is drawn as the moon whatever the
     * moon phase.
     */
    private static final Identifier BLOOD_MOON_TEXTURE = Identifier.fromNamespaceAndPath(SeventhNight.MOD_ID, "textures/environment/blood_moon.png");
    /**
     * One shared renderer whose GPU resources are built lazily on first use and released by
     * close().
     */
    private static final BloodMoonSkyRenderer BLOOD_MOON_SKY = new BloodMoonSkyRenderer();
    /**
     * Current eased fog strength, from 0 up to the phase target (at most 0.18), shared by both fog
     * handlers.
     */
    private static float outdoorFogStrength;
    /**
     * Zero means no update has happened yet, so the first update advances by zero seconds.
     */
    private static long lastFogUpdateNanos;

    private BloodMoonClientEffects() {
    }

    @SubscribeEvent
    static void onExtractLevelRenderState(ExtractLevelRenderStateEvent event) {
        // Closing while inactive frees the GPU buffers; the next active frame rebuilds them
        // because vanillaSky is null again.
        if (!visualActive()) {
            BLOOD_MOON_SKY.close();
            return;
        }

        event.getRenderState().customSkyboxRenderer = BLOOD_MOON_SKY;
        float intensity = BloodMoonVisualState.intensity();
        // At intensity 0 the sky moves 20% of the way toward dark red; at intensity 1 it moves
        // 0.20 + 0.36 = 56%.
        event.getRenderState().skyRenderState.skyColor = blendRgb(event.getRenderState().skyRenderState.skyColor, 0x4A0710, 0.20F + intensity * 0.36F);
        // Clouds blend 10% at intensity 0 and 32% at intensity 1, and alpha is blended as well.
        event.getRenderState().cloudColor = blendArgb(event.getRenderState().cloudColor, 0xFF4D1017, 0.10F + intensity * 0.22F);
    }

    @SubscribeEvent
    static void onFogColor(ViewportEvent.ComputeFogColor event) {
        boolean atmospheric = isVanillaAtmosphericCamera(event.getCamera());
        boolean outdoors = atmospheric && hasDirectSkyAccess(event.getCamera());
        // The strength is updated before the early return, so it keeps easing down toward zero
        // when the player goes indoors, underwater or the event ends.
        float strength = updateOutdoorFogStrength(visualActive() && outdoors);
        if (!atmospheric || !outdoors || strength <= 0.001F) {
            return;
        }

        // Each channel moves toward a dark red by the strength; at strength 0.18, a red of 0.6
        // becomes 0.6 + (0.34 - 0.6) * 0.18 ≈ 0.553.
        event.setRed(lerp(event.getRed(), 0.34F, strength));
        event.setGreen(lerp(event.getGreen(), 0.025F, strength));
        event.setBlue(lerp(event.getBlue(), 0.045F, strength));
    }

    @SubscribeEvent
    static void onRenderFog(ViewportEvent.RenderFog event) {
        // Only plain overworld air fog qualifies, so fluid fog and the blindness or darkness
        // effects keep their vanilla look.
        boolean atmospheric = event.getType() == FogType.ATMOSPHERIC
                && event.getEnvironment() instanceof AtmosphericFogEnvironment
                && isVanillaAtmosphericCamera(event.getCamera());
        boolean outdoors = atmospheric && hasDirectSkyAccess(event.getCamera());
        float strength = updateOutdoorFogStrength(visualActive() && outdoors);
        if (!atmospheric || !outdoors || strength <= 0.001F) {
            return;
        }

        // At the final-siege strength of 0.18, the far plane is scaled to 0.901 and the near plane
        // to 0.9676, pulling the fog closer.
        event.scaleFarPlaneDistance(1.0F - strength * 0.55F);
        event.scaleNearPlaneDistance(1.0F - strength * 0.18F);
    }

    @SubscribeEvent
    static void onRenderGui(RenderGuiEvent.Post event) {
        if (!visualActive()) {
            return;
        }

        GuiGraphicsExtractor graphics = event.getGuiGraphics();
        float intensity = BloodMoonVisualState.intensity();
        // Alpha runs from 4 at intensity 0 to 4 + 13 = 17 at intensity 1, out of 255, so the tint
        // stays faint.
        int alpha = 0x04 + Math.round(intensity * 13.0F);
        // The alpha is shifted into the top byte and ORed with the RGB color before filling the
        // whole GUI.
        graphics.fill(0, 0, graphics.guiWidth(), graphics.guiHeight(), alpha << 24 | 0x5A000A);
    }

    private static boolean visualActive() {
        Minecraft minecraft = Minecraft.getInstance();
        return BloodMoonVisualState.active()
                && minecraft.level != null
                && Level.OVERWORLD.equals(minecraft.level.dimension());
    }

    /**
     * Returns false outside the overworld, with the camera inside any fluid, for a blinded or
     * darkened camera entity, or when the camera's chunk is not loaded.
     */
    private static boolean isVanillaAtmosphericCamera(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null
                || !Level.OVERWORLD.equals(minecraft.level.dimension())
                || camera.getFluidInCamera() != FogType.NONE) {
            return false;
        }

        if (camera.entity() instanceof LivingEntity livingEntity
                && (livingEntity.hasEffect(MobEffects.BLINDNESS) || livingEntity.hasEffect(MobEffects.DARKNESS))) {
            return false;
        }

        return minecraft.level.hasChunkAt(camera.blockPosition());
    }

    private static boolean hasDirectSkyAccess(Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return false;
        }
        // Checking the block above as well still counts the camera as outdoors when only its own
        // block fails the sky check.
        return minecraft.level.canSeeSky(camera.blockPosition())
                || minecraft.level.canSeeSky(camera.blockPosition().above());
    }

    /**
     * Moves the shared strength toward its target at a limited rate: 0.16 per second rising, 0.24
     * per second falling. Reaching the final-siege value of 0.18 takes about 1.1 seconds, and
     * clearing it takes 0.75 seconds. Both fog events call this each frame; the second call sees
     * almost no elapsed time, so the total movement still tracks real time.
     */
    private static float updateOutdoorFogStrength(boolean enabled) {
        long now = System.nanoTime();
        // Elapsed time is capped at 0.1 seconds, so after a pause or lag spike the fog cannot jump
        // in one step.
        float elapsedSeconds = lastFogUpdateNanos == 0L ? 0.0F : Math.min(0.1F, (now - lastFogUpdateNanos) / 1_000_000_000.0F);
        lastFogUpdateNanos = now;

        float target = enabled ? phaseFogStrength() : 0.0F;
        float speed = target > outdoorFogStrength ? 0.16F : 0.24F;
        float maximumChange = speed * elapsedSeconds;
        if (outdoorFogStrength < target) {
            outdoorFogStrength = Math.min(target, outdoorFogStrength + maximumChange);
        } else {
            outdoorFogStrength = Math.max(target, outdoorFogStrength - maximumChange);
        }
        return outdoorFogStrength;
    }

    /**
     * A null phase gives no fog. The switch expression has to cover every enum constant, so adding
     * a phase requires adding a case here.
     */
    private static float phaseFogStrength() {
        BloodMoonPhase phase = BloodMoonVisualState.phase();
        if (phase == null) {
            return 0.0F;
        }
        return switch (phase) {
            case ASCENSION -> 0.06F;
            case HUNT -> 0.10F;
            case MIDNIGHT -> 0.14F;
            case FINAL_SIEGE -> 0.18F;
        };
    }

    private static float lerp(float from, float to, float amount) {
        return from + (to - from) * amount;
    }

    /**
     * Blends each 8-bit channel separately and rounds it, dropping any alpha bits. For example,
     * 0x000000 toward 0x4A0710 at 0.5 gives red 37, green round(3.5) = 4 and blue 8, which is
     * 0x250408.
     */
    private static int blendRgb(int from, int to, float amount) {
        int red = Math.round(lerp((from >> 16) & 0xFF, (to >> 16) & 0xFF, amount));
        int green = Math.round(lerp((from >> 8) & 0xFF, (to >> 8) & 0xFF, amount));
        int blue = Math.round(lerp(from & 0xFF, to & 0xFF, amount));
        return (red << 16) | (green << 8) | blue;
    }

    private static int blendArgb(int from, int to, float amount) {
        // The unsigned shift keeps an alpha of 0xFF from sign-extending into a negative value.
        int alpha = Math.round(lerp(from >>> 24, to >>> 24, amount));
        return (alpha << 24) | blendRgb(from, to, amount);
    }

    private static final class BloodMoonSkyRenderer implements CustomSkyboxRenderer, AutoCloseable {
        private static final float MOON_HEIGHT = 100.0F;
        private static final float MOON_SIZE = 22.0F;

        /**
         * All of these stay null until ensureResources runs, and close() resets them to null.
         */
        private SkyRenderer vanillaSky;
        private TextureAtlas celestialsAtlas;
        private RenderSystem.AutoStorageIndexBuffer quadIndices;
        private GpuBuffer sunQuad;
        private GpuBuffer moonQuad;
        private GpuBuffer starBuffer;
        /**
         * Index count of the star mesh: six indices per kept star quad, and it depends on how many
         * candidate points survived rejection.
         */
        private int starIndexCount;

        @Override
        public boolean renderSky(
                LevelRenderState levelRenderState,
                SkyRenderState skyRenderState,
                Matrix4fc modelViewMatrix,
                Runnable setupFog
        ) {
            // Resources have to exist before any drawing, and the reset flag forces a full rebuild
            // first.
            ensureResources(levelRenderState.shouldResetSkyRenderer);
            setupFog.run();

            PoseStack poseStack = new PoseStack();
            vanillaSky.renderSkyDisc(skyRenderState.skyColor);
            vanillaSky.renderSunriseAndSunset(poseStack, skyRenderState.sunAngle, skyRenderState.sunriseAndSunsetColor);
            renderSunBloodMoonAndStars(poseStack, skyRenderState);
            if (skyRenderState.shouldRenderDarkDisc) {
                vanillaSky.renderDarkDisc();
            }
            return true;
        }

        /**
         * vanillaSky serves as the "already built" flag, so every resource is created together and
         * only once until the next close().
         */
        private void ensureResources(boolean reset) {
            if (reset) {
                close();
            }
            if (vanillaSky != null) {
                return;
            }

            Minecraft minecraft = Minecraft.getInstance();
            quadIndices = RenderSystem.getSequentialBuffer(PrimitiveTopology.QUADS);
            celestialsAtlas = minecraft.getAtlasManager().getAtlasOrThrow(AtlasIds.CELESTIALS);
            vanillaSky = new SkyRenderer(minecraft.getTextureManager(), minecraft.getAtlasManager(), minecraft.gameRenderer.mainRenderTarget());
            sunQuad = buildSunQuad();
            moonQuad = buildMoonQuad();
            starBuffer = buildStars();
        }

        private GpuBuffer buildSunQuad() {
            TextureAtlasSprite sprite = celestialsAtlas.getSprite(Identifier.withDefaultNamespace("sun"));
            return buildTexturedQuad("Seventh Night sun quad", sprite.getU0(), sprite.getV0(), sprite.getU1(), sprite.getV1());
        }

        private static GpuBuffer buildMoonQuad() {
            return buildTexturedQuad("Seventh Night blood moon quad", 0.0F, 0.0F, 1.0F, 1.0F);
        }

        /**
         * Builds a 2x2 quad in the y = 0 plane; renderCelestial later lifts it to MOON_HEIGHT and
         * scales x and z by the body's size. The buffer is sized for exactly four vertices.
         */
        private static GpuBuffer buildTexturedQuad(String name, float u0, float v0, float u1, float v1) {
            VertexFormat format = DefaultVertexFormat.POSITION_TEX;
            try (ByteBufferBuilder byteBuffer = ByteBufferBuilder.exactlySized(4 * format.getVertexSize())) {
                BufferBuilder vertices = new BufferBuilder(byteBuffer, PrimitiveTopology.QUADS, format);
                vertices.addVertex(-1.0F, 0.0F, -1.0F).setUv(u0, v0);
                vertices.addVertex(1.0F, 0.0F, -1.0F).setUv(u1, v0);
                vertices.addVertex(1.0F, 0.0F, 1.0F).setUv(u1, v1);
                vertices.addVertex(-1.0F, 0.0F, 1.0F).setUv(u0, v1);

                try (MeshData mesh = vertices.buildOrThrow()) {
                    // The CPU-side mesh and byte buffer are freed by try-with-resources once the
                    // data has been copied into the GPU buffer.
                    return RenderSystem.getDevice().createBuffer(() -> name, GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
                }
            }
        }

        private GpuBuffer buildStars() {
            // A fixed seed gives the same star layout on every rebuild.
            RandomSource random = RandomSource.createThreadLocalInstance(10_842L);
            float starDistance = 100.0F;
            // Space is reserved for 1,500 full quads, but rejected candidates add no vertices, so
            // part of the buffer stays unused.
            try (ByteBufferBuilder byteBuffer = ByteBufferBuilder.exactlySized(DefaultVertexFormat.POSITION.getVertexSize() * 1_500 * 4)) {
                BufferBuilder vertices = new BufferBuilder(byteBuffer, PrimitiveTopology.QUADS, DefaultVertexFormat.POSITION);
                for (int i = 0; i < 1_500; i++) {
                    float x = random.nextFloat() * 2.0F - 1.0F;
                    float y = random.nextFloat() * 2.0F - 1.0F;
                    float z = random.nextFloat() * 2.0F - 1.0F;
                    float starSize = 0.15F + random.nextFloat() * 0.1F;
                    float lengthSquared = Mth.lengthSquared(x, y, z);
                    // Keeping only points strictly inside the unit ball makes the star directions
                    // uniform. The inner cutoff, a radius of about 0.1, avoids normalizing
                    // near-zero vectors.
                    if (lengthSquared <= 0.010000001F || lengthSquared >= 1.0F) {
                        continue;
                    }

                    Vector3f center = new Vector3f(x, y, z).normalize(starDistance);
                    float rotationZ = (float)(random.nextDouble() * Math.PI * 2.0D);
                    // Turns the quad to face the origin and then spins it by a random angle, so
                    // star squares do not all line up.
                    Matrix3f rotation = new Matrix3f()
                            .rotateTowards(new Vector3f(center).negate(), new Vector3f(0.0F, 1.0F, 0.0F))
                            .rotateZ(-rotationZ);
                    vertices.addVertex(new Vector3f(starSize, -starSize, 0.0F).mul(rotation).add(center));
                    vertices.addVertex(new Vector3f(starSize, starSize, 0.0F).mul(rotation).add(center));
                    vertices.addVertex(new Vector3f(-starSize, starSize, 0.0F).mul(rotation).add(center));
                    vertices.addVertex(new Vector3f(-starSize, -starSize, 0.0F).mul(rotation).add(center));
                }

                try (MeshData mesh = vertices.buildOrThrow()) {
                    starIndexCount = mesh.drawState().indexCount();
                    return RenderSystem.getDevice().createBuffer(() -> "Seventh Night stars vertex buffer", GpuBuffer.USAGE_VERTEX, mesh.vertexBuffer());
                }
            }
        }

        /**
         * The -90 degree yaw is applied to all three bodies. Each body then gets its own X
         * rotation inside a push/pop pair, so one rotation does not carry over to the next.
         */
        private void renderSunBloodMoonAndStars(PoseStack poseStack, SkyRenderState state) {
            poseStack.pushPose();
            poseStack.mulPose(Axis.YP.rotationDegrees(-90.0F));

            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotation(state.sunAngle));
            // Rain brightness is passed as the alpha, so rain fades the sun and the moon.
            renderSun(state.rainBrightness, poseStack);
            poseStack.popPose();

            poseStack.pushPose();
            poseStack.mulPose(Axis.XP.rotation(state.moonAngle));
            renderBloodMoon(state.rainBrightness, poseStack);
            poseStack.popPose();

            if (state.starBrightness > 0.0F) {
                poseStack.pushPose();
                poseStack.mulPose(Axis.XP.rotation(state.starAngle));
                renderStars(state.starBrightness, poseStack);
                poseStack.popPose();
            }

            poseStack.popPose();
        }

        private void renderSun(float rainBrightness, PoseStack poseStack) {
            // The sun is drawn at size 30 from its sprite in the celestial atlas, using the same
            // height constant as the moon.
            renderCelestial("Seventh Night sun", rainBrightness, 30.0F, poseStack, sunQuad, celestialsAtlas.getTextureView(), celestialsAtlas.getSampler());
        }

        private void renderBloodMoon(float rainBrightness, PoseStack poseStack) {
            // The texture is looked up from the texture manager on every frame rather than being
            // cached in this renderer.
            AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(BLOOD_MOON_TEXTURE);
            renderCelestial("Seventh Night blood moon", rainBrightness, MOON_SIZE, poseStack, moonQuad, texture.getTextureView(), texture.getSampler());
        }

        private void renderCelestial(
                String label,
                float brightness,
                float size,
                PoseStack poseStack,
                GpuBuffer vertexBuffer,
                GpuTextureView textureView,
                GpuSampler sampler
        ) {
            // The model-view stack is global, so it is popped in finally to leave it unchanged
            // even if drawing throws.
            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.pushMatrix();
            try {
                modelViewStack.mul(poseStack.last().pose());
                modelViewStack.translate(0.0F, MOON_HEIGHT, 0.0F);
                modelViewStack.scale(size, 1.0F, size);

                // The vertex color is white, with the brightness used only as alpha.
                GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                        new Matrix4f(modelViewStack),
                        new Vector4f(1.0F, 1.0F, 1.0F, brightness)
                );
                Minecraft minecraft = Minecraft.getInstance();
                GpuTextureView color = minecraft.gameRenderer.mainRenderTarget().getColorTextureView();
                GpuTextureView depth = minecraft.gameRenderer.mainRenderTarget().getDepthTextureView();
                // Six indices draw the single quad as two triangles.
                GpuBuffer indexBuffer = quadIndices.getBuffer(6);
                // The pass targets the main color and depth textures with no clear values, so it
                // draws over the sky already there.
                try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> label,
                        color,
                        Optional.empty(),
                        depth,
                        OptionalDouble.empty()
                )) {
                    renderPass.setPipeline(RenderPipelines.CELESTIAL);
                    RenderSystem.bindDefaultUniforms(renderPass);
                    renderPass.setUniform("DynamicTransforms", dynamicTransforms);
                    renderPass.bindTexture("Sampler0", textureView, sampler);
                    renderPass.setVertexBuffer(0, vertexBuffer.slice());
                    renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
                    renderPass.drawIndexed(6, 1, 0, 0, 0);
                }
            } finally {
                modelViewStack.popMatrix();
            }
        }

        private void renderStars(float starBrightness, PoseStack poseStack) {
            Matrix4fStack modelViewStack = RenderSystem.getModelViewStack();
            modelViewStack.pushMatrix();
            try {
                modelViewStack.mul(poseStack.last().pose());
                // Star brightness fills all four channels, so dimmer stars are both darker and
                // more transparent.
                GpuBufferSlice dynamicTransforms = RenderSystem.getDynamicUniforms().writeTransform(
                        new Matrix4f(modelViewStack),
                        new Vector4f(starBrightness, starBrightness, starBrightness, starBrightness)
                );
                Minecraft minecraft = Minecraft.getInstance();
                GpuTextureView color = minecraft.gameRenderer.mainRenderTarget().getColorTextureView();
                GpuTextureView depth = minecraft.gameRenderer.mainRenderTarget().getDepthTextureView();
                // The shared index buffer has to be large enough for every star quad, so it is
                // requested with the mesh's own index count.
                GpuBuffer indexBuffer = quadIndices.getBuffer(starIndexCount);
                try (RenderPass renderPass = RenderSystem.getDevice().createCommandEncoder().createRenderPass(
                        () -> "Seventh Night stars",
                        color,
                        Optional.empty(),
                        depth,
                        OptionalDouble.empty()
                )) {
                    renderPass.setPipeline(RenderPipelines.STARS);
                    RenderSystem.bindDefaultUniforms(renderPass);
                    renderPass.setUniform("DynamicTransforms", dynamicTransforms);
                    renderPass.setVertexBuffer(0, starBuffer.slice());
                    renderPass.setIndexBuffer(indexBuffer, quadIndices.type());
                    renderPass.drawIndexed(starIndexCount, 1, 0, 0, 0);
                }
            } finally {
                modelViewStack.popMatrix();
            }
        }

        /**
         * Nulling every field makes repeated calls harmless and lets ensureResources rebuild
         * later. quadIndices is only dropped, not closed, because it comes from RenderSystem's
         * shared sequential buffer.
         */
        @Override
        public void close() {
            if (starBuffer != null) {
                starBuffer.close();
                starBuffer = null;
            }
            if (moonQuad != null) {
                moonQuad.close();
                moonQuad = null;
            }
            if (sunQuad != null) {
                sunQuad.close();
                sunQuad = null;
            }
            celestialsAtlas = null;
            quadIndices = null;
            starIndexCount = 0;
            if (vanillaSky != null) {
                vanillaSky.close();
                vanillaSky = null;
            }
        }
    }
}
