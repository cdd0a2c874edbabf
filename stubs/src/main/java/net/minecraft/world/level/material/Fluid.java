// Stand-in for Minecraft's Fluid: only the members that the mod calls.
package net.minecraft.world.level.material;

public class Fluid {
}
