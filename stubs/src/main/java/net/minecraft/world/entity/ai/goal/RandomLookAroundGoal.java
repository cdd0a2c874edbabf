// Stand-in for Minecraft's RandomLookAroundGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

/** Turns the head now and then; the stand-in doesn't render, so it never starts. */
public class RandomLookAroundGoal extends Goal {
    protected final net.minecraft.world.entity.Mob mob;

    public RandomLookAroundGoal(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * In Minecraft this starts on about one check in fifty.
     */
    @Override public boolean canUse() { return false; }
}
