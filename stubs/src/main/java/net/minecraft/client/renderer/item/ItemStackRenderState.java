// Stand-in for Minecraft's ItemStackRenderState: only the members that the mod calls.
package net.minecraft.client.renderer.item;

public class ItemStackRenderState {
}
