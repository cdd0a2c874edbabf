// Stand-in for Minecraft's AbstractBoat: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.boat;

public class AbstractBoat extends net.minecraft.world.entity.vehicle.VehicleEntity {
    public AbstractBoat(net.minecraft.world.entity.EntityType<? extends AbstractBoat> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
