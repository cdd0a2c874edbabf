// Stand-in for Minecraft's BlockEntityRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}
