// Stand-in for Minecraft's ServerExplosion, written from the mod's calls; not the game's code.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

/** An explosion: the solid blocks within its radius are listed, the detonate event may trim the list, the rest are removed. */
public class ServerExplosion implements Explosion {
    private final ServerLevel level;
    private final Entity source;
    private final Vec3 center;
    private final float radius;

    public ServerExplosion(ServerLevel level, Entity source, Vec3 center, float radius) {
        this.level = level;
        this.source = source;
        this.center = center;
        this.radius = radius;
    }

    public List<BlockPos> explode() {
        List<BlockPos> affected = new ArrayList<>();
        int reach = (int) Math.ceil(radius);
        BlockPos middle = BlockPos.containing(center);
        for (BlockPos pos : BlockPos.betweenClosed(middle.offset(-reach, -reach, -reach), middle.offset(reach, reach, reach))) {
            // Every solid block whose center lies in the sphere is taken, with no blast resistance
            // or rays. With radius 1.5 centered in a block, that is the 3x3x3 cube minus its 8
            // corners.
            if (Vec3.atCenterOf(pos).distanceToSqr(center) <= radius * radius && level.getBlockState(pos).isSolid()) {
                affected.add(pos);
            }
        }
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, affected));
        for (BlockPos pos : affected) {
            level.setBlock(pos, Blocks.AIR.defaultBlockState());
        }
        return affected;
    }

    @Override
    public Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public LivingEntity getIndirectSourceEntity() {
        if (source instanceof Projectile projectile && projectile.getOwner() instanceof LivingEntity owner) {
            return owner;
        }
        return source instanceof LivingEntity living ? living : null;
    }
}
