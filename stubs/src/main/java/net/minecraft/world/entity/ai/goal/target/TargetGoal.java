// Stand-in for Minecraft's TargetGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal.target;

import net.minecraft.world.entity.Mob;

/** A goal that picks the mob's target. */
public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    protected final Mob mob;
    protected final boolean mustSee;
    protected final boolean mustReach;

    public TargetGoal(Mob mob, boolean mustSee) {
        this(mob, mustSee, false);
    }

    public TargetGoal(Mob mob, boolean mustSee, boolean mustReach) {
        this.mob = mob;
        this.mustSee = mustSee;
        this.mustReach = mustReach;
    }

    @Override public void stop() {
        mob.setTarget(null);
    }
}
