// Stand-in for Minecraft's ThrowableItemProjectile: only the members that the mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.Projectile {
}
