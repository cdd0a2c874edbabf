// Stand-in for Minecraft's StandingSignBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class StandingSignBlock extends net.minecraft.world.level.block.Block {
}
