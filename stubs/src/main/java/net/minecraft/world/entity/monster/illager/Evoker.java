// Stand-in for Minecraft's Evoker, written from the mod's calls; not the game's code.
package net.minecraft.world.entity.monster.illager;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class Evoker extends Raider {
    public Evoker(EntityType<? extends Evoker> type, Level level) {
        super(type, level);
    }

    @Override
    protected List<ItemStack> deathDrops() {
        return List.of(new ItemStack(Items.BONE), new ItemStack(Items.TOTEM_OF_UNDYING));
    }
}
