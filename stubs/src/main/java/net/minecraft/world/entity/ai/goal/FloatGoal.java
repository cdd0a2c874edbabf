// Stand-in for Minecraft's FloatGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

/** Keeps a mob afloat; the stand-in has no water physics, so it never starts. */
public class FloatGoal extends Goal {
    protected final net.minecraft.world.entity.Mob mob;

    public FloatGoal(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
        setFlags(java.util.EnumSet.of(Flag.JUMP));
    }

    /**
     * It starts in water, but its tick is empty, unlike Minecraft's, which makes the mob jump.
     */
    @Override public boolean canUse() { return mob.isInWater(); }
}
