// Stand-in for Minecraft's Zombie: only the members that the mod calls.
package net.minecraft.world.entity.monster.zombie;

public class Zombie extends net.minecraft.world.entity.monster.Monster {
}
