// Stand-in for Minecraft's FluidState: only the members that the mod calls.
package net.minecraft.world.level.material;

public class FluidState {
}
