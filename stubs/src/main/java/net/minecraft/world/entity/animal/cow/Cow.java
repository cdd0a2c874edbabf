// Stand-in for Minecraft's Cow: only the members that the mod calls.
package net.minecraft.world.entity.animal.cow;

public class Cow extends net.minecraft.world.entity.animal.Animal {
}
