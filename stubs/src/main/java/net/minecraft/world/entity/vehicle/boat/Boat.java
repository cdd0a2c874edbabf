// Stand-in for Minecraft's Boat: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class Boat extends net.minecraft.world.entity.vehicle.boat.AbstractBoat {
    public Boat(net.minecraft.world.entity.EntityType<? extends Boat> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
