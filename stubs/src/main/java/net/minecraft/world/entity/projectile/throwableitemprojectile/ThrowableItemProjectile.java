// Stand-in for Minecraft's ThrowableItemProjectile: only the members that the mod calls.
package net.minecraft.world.entity.projectile.throwableitemprojectile;

public class ThrowableItemProjectile extends net.minecraft.world.entity.projectile.Projectile {
    public ThrowableItemProjectile(net.minecraft.world.entity.EntityType<? extends ThrowableItemProjectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
