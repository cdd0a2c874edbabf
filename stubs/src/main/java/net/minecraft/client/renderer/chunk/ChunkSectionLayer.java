// Stand-in for Minecraft's ChunkSectionLayer: only the members that the mod calls.
package net.minecraft.client.renderer.chunk;

public class ChunkSectionLayer {
}
