// Stand-in for Minecraft's CollisionGetter: only the members that the mod calls.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;

public interface CollisionGetter extends BlockGetter {
    /** Whether no block's collision shape meets the box. */
    default boolean noBlockCollision(Entity entity, AABB box) {
        CollisionContext ctx = entity == null ? CollisionContext.empty() : CollisionContext.of(entity);
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ),
                BlockPos.containing(box.maxX - 1.0E-7, box.maxY - 1.0E-7, box.maxZ - 1.0E-7))) {
            for (AABB b : getBlockState(p).getCollisionShape(this, p, ctx).move(p).toAabbs()) {
                if (b.intersects(box)) return false;
            }
        }
        return true;
    }

    /**
     * These three check blocks only; the game's noCollision also counts colliding entities and the
     * world border.
     */
    default boolean noCollision(AABB box) { return noBlockCollision(null, box); }
    default boolean noCollision(Entity entity) { return noBlockCollision(entity, entity.getBoundingBox()); }
    default boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }
}
