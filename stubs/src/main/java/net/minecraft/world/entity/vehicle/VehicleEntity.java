// Stand-in for Minecraft's VehicleEntity: only the members that the mod calls.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity extends net.minecraft.world.entity.Entity {
}
