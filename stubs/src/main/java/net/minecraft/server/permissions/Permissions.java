// Stand-in for Minecraft's Permissions: only the members that the mod calls.
package net.minecraft.server.permissions;

public class Permissions {
    /** The right of game masters (command permission level 2). */
    public static final Permission COMMANDS_GAMEMASTER = new Permission(net.minecraft.commands.Commands.LEVEL_GAMEMASTERS);
}
