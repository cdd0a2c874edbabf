// Stand-in for Minecraft's RenderLayer: only the members that the mod calls.
package net.minecraft.client.renderer.entity.layers;

public class RenderLayer<T, U> {
}
