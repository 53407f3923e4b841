// Stand-in for Minecraft's LivingEntity, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingExperienceDropEvent;

public abstract class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Set<Holder<MobEffect>> effects = new HashSet<>();
    private float health;

    protected LivingEntity(EntityType<?> type, Level level) {
        super(type, level);
        attributes.put(Attributes.MAX_HEALTH, new AttributeInstance(type.maxHealth()));
        this.health = getMaxHealth();
    }

    protected void addAttribute(Holder<Attribute> attribute, double baseValue) {
        attributes.put(attribute, new AttributeInstance(baseValue));
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public float getHealth() {
        return health;
    }

    public float getMaxHealth() {
        return (float) attributes.get(Attributes.MAX_HEALTH).getValue();
    }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0.0F, getMaxHealth());
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public ItemStack getMainHandItem() {
        return equipment.getOrDefault(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return effects.contains(effect);
    }

    /**
     * Only the effect itself is kept, with no duration or amplifier, so it stays until removed.
     */
    public void addEffect(Holder<MobEffect> effect) {
        effects.add(effect);
    }

    public void removeEffect(Holder<MobEffect> effect) {
        effects.remove(effect);
    }

    public boolean canAttack(LivingEntity target) {
        return target != this && target.isAlive();
    }

    /** True when no solid block lies on the line between the two entities' eyes. */
    public boolean hasLineOfSight(Entity other) {
        Vec3 from = getEyePosition();
        Vec3 to = other.getEyePosition();
        // Samples points a quarter block apart instead of the game's ray trace: eyes 10 blocks
        // apart give 40 steps, so 39 points are tested.
        int steps = (int) Math.ceil(Math.sqrt(from.distanceToSqr(to)) * 4.0D);
        for (int step = 1; step < steps; step++) {
            double t = (double) step / steps;
            BlockPos pos = BlockPos.containing(from.x + (to.x - from.x) * t, from.y + (to.y - from.y) * t, from.z + (to.z - from.z) * t);
            if (level().getBlockState(pos).isSolid()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A fixed bone and 5 experience for every entity, whereas the game takes drops from loot
     * tables.
     */
    protected List<ItemStack> deathDrops() {
        return List.of(new ItemStack(Items.BONE));
    }

    protected int experienceReward() {
        return 5;
    }

    /** Dies: death event, drops event (what stays in the list falls into the world), experience event, then removal. */
    public void die() {
        if (!isAlive()) {
            return;
        }
        // The results of the death and drops events are ignored here, so cancelling either stops
        // nothing, unlike NeoForge.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(this));
        health = 0.0F;
        List<ItemEntity> drops = new ArrayList<>();
        for (ItemStack stack : deathDrops()) {
            ItemEntity drop = new ItemEntity(EntityTypes.ITEM, level());
            drop.setItem(stack);
            drop.setPos(getX(), getY(), getZ());
            drops.add(drop);
        }
        NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, drops));
        int experience = NeoForge.EVENT_BUS.post(new LivingExperienceDropEvent(this, experienceReward())).getDroppedExperience();
        if (level() instanceof ServerLevel serverLevel) {
            drops.forEach(serverLevel::addFreshEntity);
            serverLevel.dropExperience(experience);
        }
        afterDeath();
    }

    protected void afterDeath() {
        // Removal happens at once, whereas the game removes a dead entity only after its death
        // animation.
        discard();
    }
}
