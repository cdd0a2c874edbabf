// Stand-in for Minecraft's ThrownTrident: only the members that the mod calls.
package net.minecraft.world.entity.projectile.arrow;

public class ThrownTrident extends net.minecraft.world.entity.projectile.Projectile {
    public ThrownTrident(net.minecraft.world.entity.EntityType<? extends ThrownTrident> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
