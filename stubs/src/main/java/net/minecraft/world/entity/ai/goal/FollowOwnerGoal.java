// Stand-in for Minecraft's FollowOwnerGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

/** Walks after the owner of a tame animal; the stand-in has no pathfinding, so it never starts. */
public class FollowOwnerGoal extends Goal {
    protected final TamableAnimal tamable;
    protected final double speedModifier;
    protected final float startDistance;
    protected final float stopDistance;

    public FollowOwnerGoal(TamableAnimal tamable, double speedModifier, float startDistance, float stopDistance) {
        this.tamable = tamable;
        this.speedModifier = speedModifier;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    @Override public boolean canUse() { return false; }
}
