// Stand-in for Minecraft's EntityCollisionContext: only the members that the mod calls.
package net.minecraft.world.phys.shapes;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;

public class EntityCollisionContext implements CollisionContext {
    static final CollisionContext EMPTY = new EntityCollisionContext(null);

    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() { return entity; }

    @Override public boolean isDescending() {
        return entity != null && entity.isDescending();
    }

    /** Whether the entity's feet are above the top of the shape at this position. */
    @Override public boolean isAbove(VoxelShape shape, BlockPos pos, boolean canAscend) {
        if (entity == null) return false;
        double top = shape.isEmpty() ? pos.getY() : pos.getY() + shape.max(net.minecraft.core.Direction.Axis.Y);
        return entity.getY() > top - 1.0E-5;
    }
}
