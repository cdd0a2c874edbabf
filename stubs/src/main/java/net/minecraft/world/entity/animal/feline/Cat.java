// Stand-in for Minecraft's Cat: only the members that the mod calls.
package net.minecraft.world.entity.animal.feline;

public class Cat extends net.minecraft.world.entity.TamableAnimal {
}
