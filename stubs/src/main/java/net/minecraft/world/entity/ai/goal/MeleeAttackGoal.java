// Stand-in for Minecraft's MeleeAttackGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.PathfinderMob;

/** Walks to the target and hits it; the stand-in has no pathfinding, so it never starts. */
public class MeleeAttackGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected final boolean followingTargetEvenIfNotSeen;

    public MeleeAttackGoal(PathfinderMob mob, double speedModifier, boolean followingTargetEvenIfNotSeen) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.followingTargetEvenIfNotSeen = followingTargetEvenIfNotSeen;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * In Minecraft this starts when the mob has a living target it can reach.
     */
    @Override public boolean canUse() { return false; }
}
