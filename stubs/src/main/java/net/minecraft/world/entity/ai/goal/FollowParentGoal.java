// Stand-in for Minecraft's FollowParentGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import net.minecraft.world.entity.animal.Animal;

/** A young animal walks after an adult of its kind; the stand-in has no pathfinding, so it never starts. */
public class FollowParentGoal extends Goal {
    private final Animal animal;
    private final double speedModifier;

    public FollowParentGoal(Animal animal, double speedModifier) {
        this.animal = animal;
        this.speedModifier = speedModifier;
    }

    @Override public boolean canUse() { return false; }
}
