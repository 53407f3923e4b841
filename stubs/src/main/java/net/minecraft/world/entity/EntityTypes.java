// Stand-in for Minecraft's EntityTypes, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.illager.Evoker;
import net.minecraft.world.entity.monster.zombie.Drowned;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.entity.vehicle.boat.AbstractBoat;

public final class EntityTypes {
    /**
     * Zombies, creepers and the other monsters typed Mob are plain Mob objects here, without the
     * behaviour of Minecraft's own classes for them.
     */
    public static final EntityType<Mob> ZOMBIE = monster("zombie", Mob::new, 0.6F, 1.95F, 20, 3, 35, true);
    public static final EntityType<Mob> SKELETON = monster("skeleton", Mob::new, 0.6F, 1.99F, 20, 2, 16, true);
    public static final EntityType<Mob> SPIDER = monster("spider", Mob::new, 1.4F, 0.9F, 16, 2, 16, true);
    public static final EntityType<Mob> CREEPER = monster("creeper", Mob::new, 0.6F, 1.7F, 20, 2, 16, true);
    public static final EntityType<Mob> HUSK = monster("husk", Mob::new, 0.6F, 1.95F, 20, 3, 35, true);
    public static final EntityType<Mob> STRAY = monster("stray", Mob::new, 0.6F, 1.99F, 20, 2, 16, true);
    public static final EntityType<Mob> CAVE_SPIDER = monster("cave_spider", Mob::new, 0.7F, 0.5F, 12, 2, 16, true);
    public static final EntityType<Raider> WITCH = monster("witch", Raider::new, 0.6F, 1.95F, 26, 2, 16, true);
    public static final EntityType<Mob> PHANTOM = monster("phantom", Mob::new, 0.9F, 0.5F, 20, 6, 16, false);
    public static final EntityType<Raider> PILLAGER = monster("pillager", Raider::new, 0.6F, 1.95F, 24, 5, 32, true);
    public static final EntityType<Raider> VINDICATOR = monster("vindicator", Raider::new, 0.6F, 1.95F, 24, 5, 12, true);
    public static final EntityType<Evoker> EVOKER = monster("evoker", Evoker::new, 0.6F, 1.95F, 24, 2, 12, true);
    public static final EntityType<Raider> RAVAGER = monster("ravager", Raider::new, 1.95F, 2.2F, 100, 12, 32, true);
    public static final EntityType<Mob> BLAZE = monster("blaze", Mob::new, 0.6F, 1.8F, 20, 6, 48, false);
    public static final EntityType<Mob> GHAST = monster("ghast", Mob::new, 4.0F, 4.0F, 10, 2, 100, false);
    public static final EntityType<Mob> WITHER_SKELETON = monster("wither_skeleton", Mob::new, 0.7F, 2.4F, 20, 4, 16, true);
    /**
     * One fixed box here, whereas Minecraft scales a magma cube's box with its random size.
     */
    public static final EntityType<Mob> MAGMA_CUBE = monster("magma_cube", Mob::new, 1.04F, 1.04F, 16, 3, 16, true);
    public static final EntityType<Mob> ZOMBIFIED_PIGLIN = monster("zombified_piglin", Mob::new, 0.6F, 1.95F, 20, 5, 35, true);
    public static final EntityType<Drowned> DROWNED = monster("drowned", Drowned::new, 0.6F, 1.95F, 20, 3, 35, false);
    public static final EntityType<Mob> GUARDIAN = monster("guardian", Mob::new, 0.85F, 0.85F, 30, 6, 16, false);
    public static final EntityType<WitherBoss> WITHER = monster("wither", WitherBoss::new, 0.9F, 3.5F, 300, 2, 40, false);
    public static final EntityType<EnderDragon> ENDER_DRAGON = monster("ender_dragon", EnderDragon::new, 16.0F, 8.0F, 200, 10, 128, false);
    public static final EntityType<AbstractBoat> OAK_BOAT = register("oak_boat",
            new EntityType<>(AbstractBoat::new, MobCategory.MISC, 1.375F, 0.5625F, 0, 0, 0, false));
    public static final EntityType<ItemEntity> ITEM = register("item",
            new EntityType<>(ItemEntity::new, MobCategory.MISC, 0.25F, 0.25F, 0, 0, 0, false));
    public static final EntityType<Projectile> FIREBALL = register("fireball",
            new EntityType<>(Projectile::new, MobCategory.MISC, 1.0F, 1.0F, 0, 0, 0, false));

    private EntityTypes() {
    }

    /**
     * Health, attack damage, follow range and the walking flag are stored on the type here, while
     * Minecraft takes them from each mob's attributes.
     */
    private static <T extends Mob> EntityType<T> monster(String name, EntityType.EntityFactory<T> factory, float width, float height,
            double maxHealth, double attackDamage, double followRange, boolean walks) {
        return register(name, new EntityType<>(factory, MobCategory.MONSTER, width, height, maxHealth, attackDamage, followRange, walks));
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType<T> type) {
        return BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), type);
    }
}
