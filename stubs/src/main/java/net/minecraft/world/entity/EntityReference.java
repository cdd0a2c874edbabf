// Stand-in for Minecraft's EntityReference: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.UUID;
import net.minecraft.world.level.Level;

/** An entity by its UUID, found again in a level when asked. */
public final class EntityReference<T> {
    private final UUID uuid;
    private T entity;

    private EntityReference(UUID uuid, T entity) {
        this.uuid = uuid;
        this.entity = entity;
    }

    public static <T extends Entity> EntityReference<T> of(T entity) {
        return new EntityReference<>(entity.getUUID(), entity);
    }

    public static <T> EntityReference<T> of(UUID uuid) {
        return new EntityReference<>(uuid, null);
    }

    public UUID getUUID() { return uuid; }

    public boolean matches(Entity e) { return e != null && uuid.equals(e.getUUID()); }

    public T getEntity(Level level, Class<? extends T> clazz) {
        if (entity instanceof Entity e && !e.isRemoved() && clazz.isInstance(entity)) return entity;
        if (level == null) return null;
        Entity e = level.getEntity(uuid);
        if (clazz.isInstance(e)) {
            entity = clazz.cast(e);
            return entity;
        }
        return null;
    }

    @Override public boolean equals(Object o) { return o instanceof EntityReference<?> r && r.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
}
