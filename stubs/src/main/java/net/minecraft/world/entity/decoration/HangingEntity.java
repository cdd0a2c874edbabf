// Stand-in for Minecraft's HangingEntity: only the members that the mod calls.
package net.minecraft.world.entity.decoration;

public class HangingEntity extends net.minecraft.world.entity.Entity {
    public HangingEntity(net.minecraft.world.entity.EntityType<? extends HangingEntity> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
