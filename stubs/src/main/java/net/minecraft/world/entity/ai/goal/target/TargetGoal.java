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

    /** Goes on while the mob's target is alive, to be fought, and within its follow range. */
    @Override public boolean canContinueToUse() {
        // Unlike Minecraft, no sight or team check is made here, so a hidden target is kept while
        // in range.
        net.minecraft.world.entity.LivingEntity t = mob.getTarget();
        if (t == null || !t.isAlive()) return false;
        if (t instanceof net.minecraft.world.entity.player.Player p && (p.isCreative() || p.isSpectator())) return false;
        double r = mob.getAttributeValue(net.minecraft.world.entity.ai.attributes.Attributes.FOLLOW_RANGE);
        return mob.distanceToSqr(t) <= r * r;
    }

    @Override public void stop() {
        mob.setTarget(null);
    }
}
