// Stand-in for Minecraft's Monster: only the members that the mod calls.
package net.minecraft.world.entity.monster;

public class Monster extends net.minecraft.world.entity.PathfinderMob {
}
