// Stand-in for Minecraft's SitWhenOrderedToGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.TamableAnimal;

/** Keeps a tame animal sitting while it is ordered to sit. */
public class SitWhenOrderedToGoal extends Goal {
    private final TamableAnimal mob;

    public SitWhenOrderedToGoal(TamableAnimal mob) {
        this.mob = mob;
        setFlags(java.util.EnumSet.of(Flag.JUMP, Flag.MOVE));
    }

    /**
     * Only these two checks are made here. Minecraft also refuses in water or off the ground.
     */
    @Override public boolean canUse() { return mob.isTame() && mob.isOrderedToSit(); }
}
