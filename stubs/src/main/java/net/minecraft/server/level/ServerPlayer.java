// Stand-in for Minecraft's ServerPlayer, written from the mod's calls; not the game's code.
package net.minecraft.server.level;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

public class ServerPlayer extends Player {
    public static final EntityType<ServerPlayer> TYPE = BuiltInRegistries.ENTITY_TYPE.register(Identifier.withDefaultNamespace("player"),
            new EntityType<>((type, level) -> {
                throw new UnsupportedOperationException("players join through the player list");
            }, MobCategory.MISC, 0.6F, 1.8F, 20, 1, 0, true));
    public final ServerGamePacketListenerImpl connection;
    private final MinecraftServer server;
    private final String name;
    private final int permissionLevel;

    public ServerPlayer(MinecraftServer server, ServerLevel level, String name, int permissionLevel) {
        super(TYPE, level);
        this.server = server;
        this.name = name;
        this.permissionLevel = permissionLevel;
        this.connection = new ServerGamePacketListenerImpl();
        setPos(0.5D, 64.0D, 0.5D);
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public String getName() {
        return name;
    }

    public int permissionLevel() {
        return permissionLevel;
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, this, permissionLevel);
    }

    public void sendSystemMessage(Component message) {
        connection.show("[chat] " + message.getString());
    }

    @Override
    protected List<ItemStack> deathDrops() {
        // A player drops nothing here; in the game its inventory drops unless keepInventory is on.
        return List.of();
    }

    @Override
    protected int experienceReward() {
        // No experience drops here, unlike the game without keepInventory.
        return 0;
    }

    @Override
    protected void afterDeath() {
        stopRiding();
    }

    /** Back to life at the world spawn in the overworld. */
    public void respawn() {
        // The same object is moved and healed here, while the game builds a new player object on
        // respawn.
        ServerLevel overworld = server.overworld();
        if (level() != overworld) {
            level().removeEntity(this);
            overworld.addPlayer(this);
        }
        setHealth(getMaxHealth());
        setPos(0.5D, 64.0D, 0.5D);
    }

    /** Getting into a bed: the sleep event may set a problem, which refuses the sleep and is shown. */
    public boolean startSleepInBed(BlockPos pos) {
        // Only a listener can refuse here; the game first checks time, distance and nearby
        // monsters.
        Player.BedSleepingProblem problem = NeoForge.EVENT_BUS.post(new CanPlayerSleepEvent(this, null)).getProblem();
        if (problem != null) {
            if (problem.message() != null) {
                sendSystemMessage(problem.message());
            }
            return false;
        }
        return true;
    }

    /** Standing in a portal block tries to travel through it. */
    public void tickPortal() {
        for (BlockPos pos : BlockPos.betweenClosed(blockPosition(), BlockPos.containing(getX(), getY() + 1.0D, getZ()))) {
            BlockState state = level().getBlockState(pos);
            if (state.is(Blocks.NETHER_PORTAL)) {
                changeDimension(server.getLevel(Level.NETHER.equals(level().dimension()) ? Level.OVERWORLD : Level.NETHER));
                return;
            }
            if (state.is(Blocks.END_PORTAL)) {
                changeDimension(server.getLevel(Level.END.equals(level().dimension()) ? Level.OVERWORLD : Level.END));
                return;
            }
        }
    }

    @Override
    protected void enterLevel(ServerLevel destination) {
        destination.addPlayer(this);
    }
}
