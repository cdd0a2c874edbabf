// Stand-in for Minecraft's Minecart: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class Minecart extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart {
}
