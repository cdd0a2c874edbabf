// Stand-in for Minecraft's Permissions: only the members that the mod calls.
package net.minecraft.server.permissions;

public class Permissions {
}
