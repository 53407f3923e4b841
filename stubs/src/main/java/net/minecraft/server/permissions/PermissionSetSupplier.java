// Stand-in for Minecraft's PermissionSetSupplier, written from the mod's calls; not the game's code.
package net.minecraft.server.permissions;

public interface PermissionSetSupplier {
    int permissionLevel();
}
