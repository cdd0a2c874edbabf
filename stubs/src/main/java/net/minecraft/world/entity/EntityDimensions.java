// Stand-in for Minecraft's EntityDimensions: only the members that the mod calls.
package net.minecraft.world.entity;

/**
 * The game's EntityDimensions is a record, so two with the same fields are equal; this stub class
 * keeps Object's equality, which goes by identity.
 */
public class EntityDimensions {
    private final float width;
    private final float height;
    private final float eyeHeight;
    private final boolean fixed;

    private final EntityAttachments attachments;

    private EntityDimensions(float width, float height, float eyeHeight, boolean fixed) {
        this(width, height, eyeHeight, EntityAttachments.createDefault(width, height), fixed);
    }

    private EntityDimensions(float width, float height, float eyeHeight, EntityAttachments attachments, boolean fixed) {
        this.width = width;
        this.height = height;
        this.eyeHeight = eyeHeight;
        this.attachments = attachments;
        this.fixed = fixed;
    }

    public EntityAttachments attachments() { return attachments; }

    public EntityDimensions withAttachments(EntityAttachments.Builder builder) {
        return new EntityDimensions(width, height, eyeHeight, builder.build(width, height), fixed);
    }

    public static EntityDimensions scalable(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, false);
    }

    public static EntityDimensions fixed(float width, float height) {
        return new EntityDimensions(width, height, height * 0.85F, true);
    }

    public float width() { return width; }
    public float height() { return height; }
    public float eyeHeight() { return eyeHeight; }
    public boolean fixed() { return fixed; }

    public EntityDimensions scale(float f) {
        return scale(f, f);
    }

    public EntityDimensions scale(float w, float h) {
        return fixed || w == 1.0F && h == 1.0F ? this : new EntityDimensions(width * w, height * h, eyeHeight * h, attachments.scale(w, h), false);
    }

    public EntityDimensions withEyeHeight(float eye) {
        return new EntityDimensions(width, height, eye, attachments, fixed);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(net.minecraft.world.phys.Vec3 v) {
        return makeBoundingBox(v.x, v.y, v.z);
    }

    public net.minecraft.world.phys.AABB makeBoundingBox(double x, double y, double z) {
        return new net.minecraft.world.phys.AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }
}
