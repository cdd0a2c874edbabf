// Stand-in for Minecraft's BlockModelResolver: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class BlockModelResolver {
}
