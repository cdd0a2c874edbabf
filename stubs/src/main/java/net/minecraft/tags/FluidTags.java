// Stand-in for Minecraft's FluidTags: only the members that the mod calls.
package net.minecraft.tags;

public class FluidTags {
}
