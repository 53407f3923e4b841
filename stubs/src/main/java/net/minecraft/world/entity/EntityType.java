// Stand-in for Minecraft's EntityType, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** Size, base attributes, navigation kind and factory of one kind of entity. */
public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final float width;
    private final float height;
    /**
     * Health, attack damage and follow range sit on the type here; the game keeps them in
     * attribute suppliers.
     */
    private final double maxHealth;
    private final double attackDamage;
    private final double followRange;
    private final boolean walks;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height,
            double maxHealth, double attackDamage, double followRange, boolean walks) {
        this.factory = factory;
        this.category = category;
        this.width = width;
        this.height = height;
        this.maxHealth = maxHealth;
        this.attackDamage = attackDamage;
        this.followRange = followRange;
        this.walks = walks;
    }

    public T create(Level level, EntitySpawnReason reason) {
        return factory.create(this, level);
    }

    public MobCategory getCategory() {
        return category;
    }

    public float width() {
        return width;
    }

    public float height() {
        return height;
    }

    public double maxHealth() {
        return maxHealth;
    }

    public double attackDamage() {
        return attackDamage;
    }

    public double followRange() {
        return followRange;
    }

    public boolean walks() {
        return walks;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}
