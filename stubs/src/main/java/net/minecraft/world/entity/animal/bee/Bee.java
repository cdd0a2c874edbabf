// Stand-in for Minecraft's Bee: only the members that the mod calls.
package net.minecraft.world.entity.animal.bee;

public class Bee extends net.minecraft.world.entity.animal.Animal {
    public Bee(net.minecraft.world.entity.EntityType<? extends Bee> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
