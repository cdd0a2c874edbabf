// Stand-in for Minecraft's FenceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FenceBlock extends net.minecraft.world.level.block.Block {
}
