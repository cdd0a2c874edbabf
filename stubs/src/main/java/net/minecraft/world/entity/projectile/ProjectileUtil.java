// Stand-in for Minecraft's ProjectileUtil: only the members that the mod calls.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Finds the entity that a line from {@code from} to {@code to} hits first. */
public class ProjectileUtil {
    /** The nearest entity in {@code box} passing {@code filter} whose box, widened by {@code margin}, the line crosses. */
    public static EntityHitResult getEntityHitResult(Level level, Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        EntityHitResult hit = null;
        for (Entity e : level.getEntities(shooter, box, filter)) {
            Optional<Vec3> at = e.getBoundingBox().inflate(margin).clip(from, to);
            if (at.isPresent()) {
                double d = from.distanceToSqr(at.get());
                if (d < best) { best = d; hit = new EntityHitResult(e, at.get()); }
            }
        }
        return hit;
    }

    /** The nearest entity within {@code maxDistSqr} of {@code from} that the line crosses; an entity around {@code from} counts at once. */
    public static EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                     Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        EntityHitResult hit = null;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            AABB b = e.getBoundingBox().inflate(e.getPickRadius());
            if (b.contains(from)) {
                if (best >= 0.0) { best = 0.0; hit = new EntityHitResult(e, from); }
                continue;
            }
            Optional<Vec3> at = b.clip(from, to);
            if (at.isPresent()) {
                double d = from.distanceToSqr(at.get());
                // Every crossed entity competes by distance here, while Minecraft's takes one that
                // shares the shooter's root vehicle only when nothing nearer was found.
                if (d < best) { best = d; hit = new EntityHitResult(e, at.get()); }
            }
        }
        return hit;
    }
}
