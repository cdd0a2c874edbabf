// Stand-in for Minecraft's PistonBaseBlock: only the members that the mod calls.
package net.minecraft.world.level.block.piston;

public class PistonBaseBlock {
}
