// Stand-in for Minecraft's PathNavigation: a mob's walking to a target. There is no pathfinding: the mob walks straight there.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    private Vec3 target;
    private double speedModifier;

    protected PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        this.target = new Vec3(x, y, z);
        this.speedModifier = speed;
        // Always true here, even for a spot that cannot be reached. Minecraft returns false when
        // it finds no path.
        return true;
    }

    public boolean moveTo(double x, double y, double z, int accuracy, double speed) {
        return moveTo(x, y, z, speed);
    }

    public boolean moveTo(Entity e, double speed) {
        return moveTo(e.getX(), e.getY(), e.getZ(), speed);
    }

    public boolean moveTo(net.minecraft.world.level.pathfinder.Path path, double speed) {
        return false;
    }

    /**
     * Both overloads return null in this stub, and Minecraft builds a path.
     */
    public net.minecraft.world.level.pathfinder.Path createPath(BlockPos pos, int accuracy) { return null; }
    public net.minecraft.world.level.pathfinder.Path createPath(Entity e, int accuracy) { return null; }
    public net.minecraft.world.level.pathfinder.Path getPath() { return null; }

    public boolean isDone() { return target == null; }
    public boolean isInProgress() { return target != null; }
    public void stop() { target = null; }
    /**
     * Ignored in this stub.
     */
    public void setCanFloat(boolean b) { }
    public void setSpeedModifier(double s) { this.speedModifier = s; }
    public BlockPos getTargetPos() { return target == null ? null : BlockPos.containing(target); }

    /** Walks straight toward the target at the mob's speed; stops when there. */
    public void tick() {
        if (target == null) return;
        Vec3 d = target.subtract(mob.position());
        double step = Math.max(0.05, mob.getSpeed() * speedModifier);
        if (d.length() <= step || d.length() < 0.5) {
            mob.setPos(target);
            target = null;
        } else {
            mob.setPos(mob.position().add(d.normalize().scale(step)));
        }
    }
}
