// Stand-in for Minecraft's Horse: only the members that the mod calls.
package net.minecraft.world.entity.animal.equine;

public class Horse extends net.minecraft.world.entity.animal.Animal {
    public Horse(net.minecraft.world.entity.EntityType<? extends Horse> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
