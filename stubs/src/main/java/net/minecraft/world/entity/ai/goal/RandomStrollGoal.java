// Stand-in for Minecraft's RandomStrollGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

/** A walking goal; the stand-in has no pathfinding, so it never starts. */
public class RandomStrollGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob mob;
    protected final double speedModifier;

    public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speedModifier) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        setFlags(java.util.EnumSet.of(Flag.MOVE));
    }

    /**
     * In Minecraft this starts now and then, when a random spot can be found.
     */
    @Override public boolean canUse() { return false; }
}
