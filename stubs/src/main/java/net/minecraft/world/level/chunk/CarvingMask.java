// Stand-in for Minecraft's CarvingMask: only the members that the mod calls.
package net.minecraft.world.level.chunk;

/**
 * An empty body here; the game's CarvingMask holds a bit set of carved positions.
 */
public class CarvingMask {
}
