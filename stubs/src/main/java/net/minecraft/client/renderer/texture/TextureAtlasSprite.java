// Stand-in for Minecraft's TextureAtlasSprite, written from the mod's calls; not the game's code.
package net.minecraft.client.renderer.texture;

/** A sprite's region of its atlas, in 0..1 texture coordinates. */
public class TextureAtlasSprite {
    private final float u0;
    private final float v0;
    private final float u1;
    private final float v1;

    public TextureAtlasSprite(float u0, float v0, float u1, float v1) {
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getV0() {
        return v0;
    }

    public float getU1() {
        return u1;
    }

    public float getV1() {
        return v1;
    }
}
