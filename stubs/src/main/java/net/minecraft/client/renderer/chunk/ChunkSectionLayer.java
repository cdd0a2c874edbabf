// Stand-in for Minecraft's ChunkSectionLayer: only the members that the mod calls.
package net.minecraft.client.renderer.chunk;

/** The render layers of a chunk section, in draw order. */
public enum ChunkSectionLayer {
    SOLID, CUTOUT, TRANSLUCENT
}
