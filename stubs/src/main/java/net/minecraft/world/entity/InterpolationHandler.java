// Stand-in for Minecraft's InterpolationHandler: only the members that the mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

/** Moves an entity to a position sent by the server over a few steps (on the client). */
public class InterpolationHandler {
    private final Entity entity;
    private final int steps;
    private Vec3 target;
    private float yRot;
    private float xRot;
    private int left;

    public InterpolationHandler(Entity entity) {
        this(entity, 3);
    }

    public InterpolationHandler(Entity entity, int steps) {
        this.entity = entity;
        this.steps = steps;
    }

    public int getInterpolationSteps() { return steps; }
    public boolean hasActiveInterpolation() { return left > 0; }
    public Vec3 position() { return target; }

    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        if (steps == 0) {
            entity.snapTo(position.x, position.y, position.z, yRot, xRot);
            cancel();
            return;
        }
        this.target = position;
        this.yRot = yRot;
        this.xRot = xRot;
        this.left = steps;
    }

    /** One step toward the target. */
    public void interpolate() {
        if (left <= 0) return;
        double f = 1.0 / left;
        Vec3 p = entity.position();
        entity.setPos(p.add(target.subtract(p).scale(f)));
        entity.setYRot(entity.getYRot() + (float) (net.minecraft.util.Mth.wrapDegrees(yRot - entity.getYRot()) * f));
        entity.setXRot(entity.getXRot() + (float) ((xRot - entity.getXRot()) * f));
        left--;
    }

    public void cancel() {
        this.left = 0;
    }
}
