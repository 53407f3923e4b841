// Stand-in for Minecraft's PermissionCheck, written from the mod's calls; not the game's code.
package net.minecraft.server.permissions;

public interface PermissionCheck {
    boolean check(int permissionLevel);

    // Passes when the permission level is at least the given one.
    record Require(int level) implements PermissionCheck {
        @Override
        public boolean check(int permissionLevel) {
            return permissionLevel >= level;
        }
    }
}
