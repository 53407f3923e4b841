// Stand-in for Minecraft's AtlasIds, written from the mod's calls; not the game's code.
package net.minecraft.data;

import net.minecraft.resources.Identifier;

public final class AtlasIds {
    public static final Identifier CELESTIALS = Identifier.withDefaultNamespace("celestials");

    private AtlasIds() {
    }
}
