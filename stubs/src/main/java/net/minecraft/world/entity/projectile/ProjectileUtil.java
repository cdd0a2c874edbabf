// Stand-in for Minecraft's ProjectileUtil: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

public class ProjectileUtil {
}
