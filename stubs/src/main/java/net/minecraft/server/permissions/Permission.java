// Stand-in for Minecraft's Permission: a right that a permission set has or lacks; here, a command
// permission level that the holder must reach.
package net.minecraft.server.permissions;

public record Permission(int level) {
}
