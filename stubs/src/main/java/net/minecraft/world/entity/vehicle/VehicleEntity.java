// Stand-in for Minecraft's VehicleEntity: only the members that the mod calls.
package net.minecraft.world.entity.vehicle;

public class VehicleEntity extends net.minecraft.world.entity.Entity {
    public VehicleEntity(net.minecraft.world.entity.EntityType<? extends VehicleEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }

    /** The item this vehicle drops when it is destroyed. */
    protected net.minecraft.world.item.Item getDropItem() {
        // AIR here; abstract in Minecraft.
        return net.minecraft.world.item.Items.AIR;
    }
}
