/*
 * Holds the fixed tuning numbers for the blood moon event as compile-time constants in an
 * uninstantiable holder, plus two attribute modifiers derived from the health and damage
 * multipliers. Names ending in _TICKS count game ticks, the distance and radius values are in
 * blocks, and the two completion values are fractions between 0 and 1.
 */
package com.pellevik.seventhnight;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

final class BloodMoonBalance {
    static final double MAX_HEALTH_MULTIPLIER = 1.5D;
    static final double ATTACK_DAMAGE_MULTIPLIER = 1.25D;
    static final int HORDE_TARGET_MULTIPLIER = 2;
    static final int HARD_HOSTILE_LIMIT = 200;
    static final int EXTREME_MARKED_LIMIT = 500;
    static final int EXTREME_MINIMUM_TARGET = 700;
    static final int EXTREME_MAXIMUM_TARGET = 1000;
    static final int EXTREME_FIRST_ADVANCE_MINIMUM = 250;
    static final int EXTREME_FIRST_ADVANCE_MAXIMUM = 300;
    static final int EXTREME_RECOVERY_MINIMUM = 25;
    static final int EXTREME_RECOVERY_MAXIMUM = 40;
    static final int EXTREME_RECOVERY_INTERVAL_TICKS = 10;
    static final int EVENT_HOSTILE_LIMIT = 70;
    static final double HORDE_RADIUS = 96.0D;
    static final double TARGET_RANGE = 64.0D;
    static final double MIN_SPAWN_DISTANCE = 12.0D;
    static final double MAX_SPAWN_DISTANCE = 24.0D;
    static final double ABSOLUTE_MIN_PLAYER_DISTANCE = 10.0D;
    static final int POSITION_ATTEMPTS_PER_MOB = 20;
    static final int BASE_ATTEMPTS_PER_GROUP = 24;
    static final int GROUP_SPREAD_RADIUS = 4;
    static final double MIN_GROUP_BASE_SEPARATION = 8.0D;
    static final double NAVIGATION_SPEED = 1.12D;
    static final int COMBAT_RECONCILE_TICKS = 20;
    static final int TARGET_RECONCILE_TICKS = 40;
    static final int BOSSBAR_UPDATE_TICKS = 20;
    static final int PURSUIT_CHECK_TICKS = 100;
    static final int RESPAWN_PROTECTION_TICKS = 200;
    static final int MIN_PURSUIT_NEARBY_MOBS = 4;
    static final int MAX_PURSUIT_GROUPS_PER_WAVE = 3;
    static final double PURSUIT_NEARBY_RADIUS = 32.0D;
    static final double MOVEMENT_REPLAN_DISTANCE = 20.0D;
    static final int RECOVERY_INTERVAL_TICKS = 40;
    static final int MAX_RECOVERY_BATCHES = 3;
    static final int MAX_FINAL_RECOVERY_BATCHES = 4;
    static final int MAX_RECOVERY_MOBS_PER_BATCH = 8;
    static final double MINIMUM_WAVE_COMPLETION = 0.70D;
    static final double FINAL_MINIMUM_WAVE_COMPLETION = 0.75D;
    /**
     * Each modifier gets a fixed identifier so that the same modifier can be found again on an
     * entity and replaced or removed. No modifier object is built here for the follow-range
     * identifier.
     */
    static final Identifier MAX_HEALTH_MODIFIER_ID = Identifier.fromNamespaceAndPath(SeventhNight.MOD_ID, "blood_moon_max_health");
    static final Identifier ATTACK_DAMAGE_MODIFIER_ID = Identifier.fromNamespaceAndPath(SeventhNight.MOD_ID, "blood_moon_attack_damage");
    static final Identifier FOLLOW_RANGE_MODIFIER_ID = Identifier.fromNamespaceAndPath(SeventhNight.MOD_ID, "blood_moon_follow_range");
    /**
     * The stored amount is the multiplier minus one because ADD_MULTIPLIED_TOTAL scales the final
     * value by (1 + amount). Here 1.5 - 1 gives 0.5, so a mob with 20 max health ends at 30.
     */
    static final AttributeModifier MAX_HEALTH_MODIFIER = new AttributeModifier(MAX_HEALTH_MODIFIER_ID, MAX_HEALTH_MULTIPLIER - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
    /**
     * Same conversion: 1.25 - 1 gives 0.25, so 4 attack damage becomes 5 after all other modifiers
     * are applied.
     */
    static final AttributeModifier ATTACK_DAMAGE_MODIFIER = new AttributeModifier(ATTACK_DAMAGE_MODIFIER_ID, ATTACK_DAMAGE_MULTIPLIER - 1.0D, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);

    private BloodMoonBalance() {
    }
}
