// Stand-in for Minecraft's Entity, written from the mod's calls; not the game's code.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity {
    private final EntityType<?> type;
    private final UUID uuid;
    private final CompoundTag persistentData = new CompoundTag();
    private Level level;
    private double x;
    private double y;
    private double z;
    private float yRot;
    private float xRot;
    private Vec3 deltaMovement = Vec3.ZERO;
    private Entity vehicle;
    private boolean removed;
    private boolean swimming;

    protected Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = level instanceof ServerLevel serverLevel
                ? new UUID(serverLevel.getRandom().nextLong(), serverLevel.getRandom().nextLong())
                : UUID.randomUUID();
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }

    public EntityType<?> getType() {
        return type;
    }

    public Level level() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void discard() {
        removed = true;
        vehicle = null;
        if (level instanceof ServerLevel serverLevel) {
            serverLevel.removeEntity(this);
        }
    }

    public boolean isRemoved() {
        return removed;
    }

    public boolean isAlive() {
        return !removed;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public Vec3 position() {
        return new Vec3(x, y, z);
    }

    public BlockPos blockPosition() {
        return BlockPos.containing(x, y, z);
    }

    public float getEyeHeight() {
        return type.height() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(x, y + getEyeHeight(), z);
    }

    public boolean isInWater() {
        return level.getFluidState(blockPosition()).is(FluidTags.WATER);
    }

    public boolean isUnderWater() {
        return isEyeInFluid(FluidTags.WATER);
    }

    public boolean isEyeInFluid(TagKey<Fluid> tag) {
        return level.getFluidState(BlockPos.containing(getEyePosition())).is(tag);
    }

    public boolean isSwimming() {
        return swimming;
    }

    public void setSwimming(boolean swimming) {
        this.swimming = swimming;
    }

    public Entity getVehicle() {
        return vehicle;
    }

    public void startRiding(Entity vehicle) {
        // No check whether riding is allowed, and the vehicle keeps no passenger list here, unlike
        // the game.
        this.vehicle = vehicle;
        setPos(vehicle.getX(), vehicle.getY(), vehicle.getZ());
    }

    public void stopRiding() {
        vehicle = null;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public Vec3 getViewVector(float partialTick) {
        // The partial tick is ignored here; the game blends previous and current rotation with it.
        double pitch = Math.toRadians(xRot);
        double yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public void setRot(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    public double distanceToSqr(Entity other) {
        return position().distanceToSqr(other.position());
    }

    public AABB getBoundingBox() {
        double half = type.width() / 2.0D;
        return new AABB(x - half, y, z - half, x + half, y + type.height(), z + half);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setRot(yRot, xRot);
    }

    public void teleportTo(double x, double y, double z) {
        setPos(x, y, z);
    }

    /** Moves to another level of the server; a cancelled travel event keeps the entity where it is. */
    public boolean changeDimension(ServerLevel destination) {
        ResourceKey<Level> key = destination.dimension();
        if (NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, key)).isCanceled()) {
            return false;
        }
        if (level instanceof ServerLevel current) {
            current.removeEntity(this);
        }
        // The entity keeps its object and coordinates here; the game places it at the
        // destination's exit and moves non-player entities as new copies.
        vehicle = null;
        enterLevel(destination);
        return true;
    }

    protected void enterLevel(ServerLevel destination) {
        destination.addFreshEntity(this);
    }
}
