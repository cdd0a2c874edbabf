// Stand-in for Minecraft's Animal: only the members that the mod calls.
package net.minecraft.world.entity.animal;

public class Animal extends net.minecraft.world.entity.AgeableMob {
}
