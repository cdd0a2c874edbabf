// Stand-in for Minecraft's TamableAnimal: only the members that the mod calls.
package net.minecraft.world.entity;

public class TamableAnimal extends net.minecraft.world.entity.animal.Animal {
}
