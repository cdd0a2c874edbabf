// Stand-in for Minecraft's DismountHelper: only the members that the mod calls.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
}
