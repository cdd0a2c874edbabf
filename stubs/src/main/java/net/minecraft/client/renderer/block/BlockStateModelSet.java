// Stand-in for Minecraft's BlockStateModelSet: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockStateModelSet {
}
