// Stand-in for Minecraft's BannerBlock: only the members that the mod calls.
package net.minecraft.world.level.block;

public class BannerBlock extends net.minecraft.world.level.block.Block {
}
