// Stand-in for Minecraft's MinecartChest: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class MinecartChest extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart {
}
