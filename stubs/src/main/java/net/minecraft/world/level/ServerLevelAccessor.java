// Stand-in for Minecraft's ServerLevelAccessor: only the members that the mod calls.
package net.minecraft.world.level;

public interface ServerLevelAccessor extends LevelAccessor {
    net.minecraft.server.level.ServerLevel getLevel();

    /** Adds the entity and everything that rides it. */
    default void addFreshEntityWithPassengers(net.minecraft.world.entity.Entity entity) {
        addFreshEntity(entity);
        for (net.minecraft.world.entity.Entity p : entity.getPassengers()) addFreshEntityWithPassengers(p);
    }
    <T extends net.minecraft.world.entity.Entity> java.util.List<T> getEntitiesOfClass(Class<T> clazz, net.minecraft.world.phys.AABB box);
}
