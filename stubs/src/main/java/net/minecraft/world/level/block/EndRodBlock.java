// Stand-in for Minecraft's EndRodBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class EndRodBlock extends net.minecraft.world.level.block.Block {
}
