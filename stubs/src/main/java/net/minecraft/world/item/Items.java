// Stand-in for Minecraft's Items, written from the mod's calls; not the game's code.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("air");
    public static final Item BONE = new Item("bone");
    public static final Item TRIDENT = new Item("trident");
    public static final Item TOTEM_OF_UNDYING = new Item("totem_of_undying");

    private Items() {
    }
}
