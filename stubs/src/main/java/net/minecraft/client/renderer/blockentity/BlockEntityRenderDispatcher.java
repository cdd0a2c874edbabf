// Stand-in for Minecraft's BlockEntityRenderDispatcher: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity;

public class BlockEntityRenderDispatcher {
}
