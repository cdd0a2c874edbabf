// Stand-in for Minecraft's Minecart: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class Minecart extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart {
    public Minecart(net.minecraft.world.entity.EntityType<? extends Minecart> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
