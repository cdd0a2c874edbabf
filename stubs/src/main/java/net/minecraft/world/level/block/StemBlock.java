// Stand-in for Minecraft's StemBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StemBlock extends net.minecraft.world.level.block.Block {
}
