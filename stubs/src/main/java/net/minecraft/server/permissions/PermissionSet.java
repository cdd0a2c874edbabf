// Stand-in for Minecraft's PermissionSet: the rights of a player or command source.
package net.minecraft.server.permissions;

@FunctionalInterface
public interface PermissionSet {
    boolean hasPermission(Permission permission);

    /** The set of one who has reached this command permission level. */
    static PermissionSet ofLevel(int level) {
        return permission -> level >= permission.level();
    }
}
