// Stand-in for Minecraft's PathfinderMob: only the members that the mod calls.
package net.minecraft.world.entity;

public class PathfinderMob extends net.minecraft.world.entity.Mob {
    public PathfinderMob(net.minecraft.world.entity.EntityType<? extends PathfinderMob> type, net.minecraft.world.level.Level level) {
        super(type, level);
    }
}
