// Stand-in for Minecraft's BaseEntityBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BaseEntityBlock extends net.minecraft.world.level.block.Block {
}
