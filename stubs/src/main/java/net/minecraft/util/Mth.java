// Stand-in for Minecraft's Mth, written from the mod's calls; not the game's code.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static float lengthSquared(float x, float y, float z) {
        return x * x + y * y + z * z;
    }
}
