// Stand-in for Minecraft's PistonStructureResolver: only the members that the mod calls.
package net.minecraft.world.level.block.piston;

public class PistonStructureResolver {
}
