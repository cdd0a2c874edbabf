// Stand-in for Minecraft's DropExperienceBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class DropExperienceBlock extends net.minecraft.world.level.block.Block {
}
