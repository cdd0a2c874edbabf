// Stand-in for Minecraft's BlockModelRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelRenderState {
}
