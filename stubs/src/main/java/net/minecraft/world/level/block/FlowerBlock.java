// Stand-in for Minecraft's FlowerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FlowerBlock extends net.minecraft.world.level.block.Block {
}
