// Stand-in for Minecraft's WallHangingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class WallHangingSignBlock extends net.minecraft.world.level.block.Block {
}
