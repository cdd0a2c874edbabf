// Stand-in for Minecraft's AgeableMob: only the members that the mod calls.
package net.minecraft.world.entity;

public class AgeableMob extends net.minecraft.world.entity.PathfinderMob {
}
