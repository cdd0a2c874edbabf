// Stand-in for Minecraft's FallingBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class FallingBlock extends net.minecraft.world.level.block.Block {
}
