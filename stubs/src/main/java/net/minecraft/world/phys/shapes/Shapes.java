// Stand-in for Minecraft's Shapes: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

public class Shapes {
}
