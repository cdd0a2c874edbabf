// Stand-in for Minecraft's MinecartHopper: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

/** A minecart with a hopper in it. */
public class MinecartHopper extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart {
    public MinecartHopper(net.minecraft.world.entity.EntityType<? extends MinecartHopper> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
