// Stand-in for Minecraft's BlockStateModelPart: only the members that the mod calls.
package net.minecraft.client.renderer.block.dispatch;

public class BlockStateModelPart {
}
