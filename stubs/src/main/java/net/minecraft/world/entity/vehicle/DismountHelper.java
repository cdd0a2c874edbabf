// Stand-in for Minecraft's DismountHelper: only the members that the mod calls.
package net.minecraft.world.entity.vehicle;

public class DismountHelper {
    /** The spot on top of {@code pos} where an entity of this type can stand: floor below, room for its box; else null. */
    @javax.annotation.Nullable
    public static net.minecraft.world.phys.Vec3 findSafeDismountLocation(net.minecraft.world.entity.EntityType<?> type,
            net.minecraft.world.level.CollisionGetter level, net.minecraft.core.BlockPos pos, boolean ignoreInvulnerable) {
        // Here only air below counts as no floor; Minecraft's measures the floor height under the
        // spot.
        if (level.getBlockState(pos.below()).isAir()) return null;
        net.minecraft.world.phys.Vec3 at = new net.minecraft.world.phys.Vec3(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        return level.noCollision(type.getSpawnAABB(at.x, at.y, at.z)) ? at : null;
    }
}
