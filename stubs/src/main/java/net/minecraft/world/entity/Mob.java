// Stand-in for Minecraft's Mob: only the members that the mod calls.
package net.minecraft.world.entity;

public class Mob extends net.minecraft.world.entity.LivingEntity {
}
