// Stand-in for Minecraft's Boat: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class Boat extends net.minecraft.world.entity.vehicle.boat.AbstractBoat {
}
