// Stand-in for Minecraft's GpuBuffer: only the members that the mod calls.
package com.mojang.blaze3d.buffers;

/**
 * Empty here, while the game's GpuBuffer carries a size and usage flags.
 */
public class GpuBuffer {
}
