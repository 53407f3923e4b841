// Stand-in for Minecraft's EquipmentSlot, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND
}
