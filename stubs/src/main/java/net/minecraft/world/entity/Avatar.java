// Stand-in for Minecraft's Avatar: only the members that the mod calls.
package net.minecraft.world.entity;

/**
 * A living entity that adds nothing beyond its constructor.
 */
public class Avatar extends net.minecraft.world.entity.LivingEntity {
    public Avatar(net.minecraft.world.entity.EntityType<? extends Avatar> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
