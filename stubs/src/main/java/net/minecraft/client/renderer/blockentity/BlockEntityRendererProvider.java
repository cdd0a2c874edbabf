// Stand-in for Minecraft's BlockEntityRendererProvider: only the members that the mod calls.
package net.minecraft.client.renderer.blockentity;

public interface BlockEntityRendererProvider {
}
