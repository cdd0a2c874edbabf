// Stand-in for Minecraft's AbstractMinecart: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class AbstractMinecart extends net.minecraft.world.entity.vehicle.VehicleEntity {
    public AbstractMinecart(net.minecraft.world.entity.EntityType<? extends AbstractMinecart> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
