// Stand-in for Minecraft's WaterAnimal: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal extends net.minecraft.world.entity.PathfinderMob {
    public WaterAnimal(net.minecraft.world.entity.EntityType<? extends WaterAnimal> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
