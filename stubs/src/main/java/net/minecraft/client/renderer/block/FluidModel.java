// Stand-in for Minecraft's FluidModel: only the members that the mod calls.
package net.minecraft.client.renderer.block;

public class FluidModel {
}
