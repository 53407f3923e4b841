// Stand-in for Minecraft's Attributes, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.ai.attributes;

import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

public final class Attributes {
    public static final Holder<Attribute> MAX_HEALTH = attribute("max_health");
    public static final Holder<Attribute> ATTACK_DAMAGE = attribute("attack_damage");
    public static final Holder<Attribute> FOLLOW_RANGE = attribute("follow_range");

    private Attributes() {
    }

    private static Holder<Attribute> attribute(String name) {
        // These are bare holders with no registry, default or range, unlike the game's attributes.
        return new Holder.Reference<>(Identifier.withDefaultNamespace(name), new Attribute(), Set.of());
    }
}
