// Stand-in for Minecraft's WaterAnimal: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class WaterAnimal extends net.minecraft.world.entity.PathfinderMob {
}
