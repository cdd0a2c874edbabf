// Stand-in for Minecraft's CopperBulbBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class CopperBulbBlock extends net.minecraft.world.level.block.Block {
}
