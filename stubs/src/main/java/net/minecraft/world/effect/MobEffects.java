// Stand-in for Minecraft's MobEffects, written from the mod's calls; not the game's code.
package net.minecraft.world.effect;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class MobEffects {
    public static final Holder<MobEffect> BLINDNESS = new Holder.Reference<>(Identifier.withDefaultNamespace("blindness"), new MobEffect(), Set.of());
    public static final Holder<MobEffect> DARKNESS = new Holder.Reference<>(Identifier.withDefaultNamespace("darkness"), new MobEffect(), Set.of());

    private MobEffects() {
    }
}
