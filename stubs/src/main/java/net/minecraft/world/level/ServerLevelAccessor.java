// Stand-in for Minecraft's ServerLevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel getLevel();
    <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box);
}
