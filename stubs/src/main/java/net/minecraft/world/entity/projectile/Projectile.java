// Stand-in for Minecraft's Projectile: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

public class Projectile extends net.minecraft.world.entity.Entity {
    public Projectile(net.minecraft.world.entity.EntityType<? extends Projectile> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
