// Stand-in for Minecraft's Mob, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.EventHooks;

public class Mob extends LivingEntity {
    private final PathNavigation navigation;
    private LivingEntity target;

    public Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        addAttribute(Attributes.ATTACK_DAMAGE, type.attackDamage());
        addAttribute(Attributes.FOLLOW_RANGE, type.followRange());
        this.navigation = type.walks() ? new GroundPathNavigation() : new PathNavigation();
    }

    public LivingEntity getTarget() {
        return target;
    }

    public void setTarget(LivingEntity target) {
        this.target = target;
    }

    public PathNavigation getNavigation() {
        return navigation;
    }

    public void setAggressive(boolean aggressive) {
    }

    /** Nothing on the stand-in cancels a spawn. */
    public boolean isSpawnCancelled() {
        return false;
    }

    public SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty, EntitySpawnReason reason, SpawnGroupData spawnData) {
        return spawnData;
    }

    /** Free of blocks, and a walking mob needs solid ground under its feet. */
    public boolean checkSpawnRules(ServerLevelAccessor level, EntitySpawnReason reason) {
        ServerLevel serverLevel = (ServerLevel) level;
        return serverLevel.noCollision(this)
                && (!getType().walks() || serverLevel.getBlockState(blockPosition().below()).isSolid());
    }

    /** The mob breaks a block, unless the host's destroy-block hook refuses it. */
    public boolean destroyBlock(BlockPos pos) {
        if (!EventHooks.onEntityDestroyBlock(this)) {
            return false;
        }
        ((ServerLevel) level()).setBlock(pos, Blocks.AIR.defaultBlockState());
        return true;
    }
}
