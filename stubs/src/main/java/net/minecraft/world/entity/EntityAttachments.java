// Stand-in for Minecraft's EntityAttachments: only the members that the mod calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.phys.Vec3;

/** The attachment points of an entity, relative to its feet and facing south (yaw 0). */
public class EntityAttachments {
    private final Map<EntityAttachment, List<Vec3>> points;

    private EntityAttachments(Map<EntityAttachment, List<Vec3>> points) {
        this.points = points;
    }

    public static Builder builder() {
        return new Builder();
    }

    /** Only the points that the entity has by default. */
    static EntityAttachments createDefault(float width, float height) {
        return builder().build(width, height);
    }

    /** The point turned to the yaw, or null when there is no such point. */
    public Vec3 getNullable(EntityAttachment attachment, int index, float yRot) {
        List<Vec3> l = points.get(attachment);
        if (l == null || index < 0 || index >= l.size()) return null;
        return l.get(index).yRot(-yRot * ((float) Math.PI / 180.0F));
    }

    EntityAttachments scale(float w, float h) {
        Map<EntityAttachment, List<Vec3>> m = new EnumMap<>(EntityAttachment.class);
        points.forEach((k, l) -> m.put(k, l.stream().map(v -> v.multiply(w, h, w)).toList()));
        return new EntityAttachments(m);
    }

    public static class Builder {
        private final Map<EntityAttachment, List<Vec3>> points = new EnumMap<>(EntityAttachment.class);

        public Builder attach(EntityAttachment attachment, float x, float y, float z) {
            return attach(attachment, new Vec3(x, y, z));
        }

        public Builder attach(EntityAttachment attachment, Vec3 point) {
            points.computeIfAbsent(attachment, k -> new ArrayList<>()).add(point);
            return this;
        }

        public EntityAttachments build(float width, float height) {
            Map<EntityAttachment, List<Vec3>> m = new EnumMap<>(EntityAttachment.class);
            for (EntityAttachment a : EntityAttachment.values()) {
                List<Vec3> l = points.get(a);
                m.put(a, l == null ? List.of(a.fallback(width, height)) : List.copyOf(l));
            }
            return new EntityAttachments(m);
        }
    }
}
