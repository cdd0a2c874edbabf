// Stand-in for Minecraft's Sheep: only the members that the mod calls.
package net.minecraft.world.entity.animal.sheep;

public class Sheep extends net.minecraft.world.entity.animal.Animal {
    public Sheep(net.minecraft.world.entity.EntityType<? extends Sheep> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
