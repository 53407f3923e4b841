// Stand-in for Minecraft's PermissionProviderCheck, written from the mod's calls; not the game's code.
package net.minecraft.server.permissions;

import java.util.function.Predicate;

public record PermissionProviderCheck<T extends PermissionSetSupplier>(PermissionCheck test) implements Predicate<T> {
    @Override
    public boolean test(T source) {
        return test.check(source.permissionLevel());
    }
}
