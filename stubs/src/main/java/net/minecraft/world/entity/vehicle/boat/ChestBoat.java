// Stand-in for Minecraft's ChestBoat: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.boat;

/** A boat with a chest on it. */
public class ChestBoat extends net.minecraft.world.entity.vehicle.boat.AbstractBoat {
    public ChestBoat(net.minecraft.world.entity.EntityType<? extends ChestBoat> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
