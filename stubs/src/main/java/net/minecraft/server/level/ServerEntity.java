// Stand-in for Minecraft's ServerEntity: only the members that the mod calls.
package net.minecraft.server.level;

/**
 * Empty here; the game's ServerEntity sends an entity's changes to the players tracking it.
 */
public class ServerEntity {
}
