// Stand-in for Minecraft's OwnableEntity: only the members that the mod calls.
package net.minecraft.world.entity;

public interface OwnableEntity {
    EntityReference<LivingEntity> getOwnerReference();

    default java.util.UUID getOwnerUUID() {
        EntityReference<LivingEntity> r = getOwnerReference();
        return r == null ? null : r.getUUID();
    }

    default LivingEntity getOwner() {
        EntityReference<LivingEntity> r = getOwnerReference();
        return r == null || !(this instanceof Entity e) ? null : r.getEntity(e.level(), LivingEntity.class);
    }
}
