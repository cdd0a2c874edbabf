// Stand-in for Minecraft's AbstractSchoolingFish: only the members that the mod calls.
package net.minecraft.world.entity.animal.fish;

public class AbstractSchoolingFish extends net.minecraft.world.entity.animal.fish.WaterAnimal {
}
