// Stand-in for Minecraft's CarvingContext: only the members that the mod calls.
package net.minecraft.world.level.levelgen.carver;

public class CarvingContext {
}
