// Stand-in for Minecraft's HangingRootsBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HangingRootsBlock extends net.minecraft.world.level.block.Block {
}
