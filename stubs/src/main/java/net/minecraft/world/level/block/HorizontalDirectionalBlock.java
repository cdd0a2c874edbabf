// Stand-in for Minecraft's HorizontalDirectionalBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class HorizontalDirectionalBlock extends net.minecraft.world.level.block.Block {
}
