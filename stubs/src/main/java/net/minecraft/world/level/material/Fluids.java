// Stand-in for Minecraft's Fluids: only the members that the mod calls.
package net.minecraft.world.level.material;

public class Fluids {
}
