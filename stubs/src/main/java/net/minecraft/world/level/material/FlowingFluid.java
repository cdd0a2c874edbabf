// Stand-in for Minecraft's FlowingFluid: only the members that the mod calls.
package net.minecraft.world.level.material;

public class FlowingFluid {
}
