// Stand-in for Minecraft's Blocks: only the members that the mod calls.
package net.minecraft.world.level.block;

public class Blocks {
}
