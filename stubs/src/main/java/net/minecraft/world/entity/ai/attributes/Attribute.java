// Stand-in for Minecraft's Attribute, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.ai.attributes;

public class Attribute {
}
