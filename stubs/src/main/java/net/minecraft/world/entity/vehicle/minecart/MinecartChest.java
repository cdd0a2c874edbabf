// Stand-in for Minecraft's MinecartChest: only the members that the mod calls.
package net.minecraft.world.entity.vehicle.minecart;

public class MinecartChest extends net.minecraft.world.entity.vehicle.minecart.AbstractMinecart {
    public MinecartChest(net.minecraft.world.entity.EntityType<? extends MinecartChest> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
