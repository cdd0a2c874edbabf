// Stand-in for Minecraft's TemptGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

import java.util.function.Predicate;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.item.ItemStack;

/** Follows a player who holds the right item; the stand-in has no pathfinding, so it never starts. */
public class TemptGoal extends Goal {
    protected final PathfinderMob mob;
    protected final double speedModifier;
    protected final Predicate<ItemStack> items;
    protected final boolean canScare;

    public TemptGoal(PathfinderMob mob, double speedModifier, Predicate<ItemStack> items, boolean canScare) {
        this.mob = mob;
        this.speedModifier = speedModifier;
        this.items = items;
        this.canScare = canScare;
        setFlags(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }

    /**
     * In Minecraft this starts when a player within tempt range holds an item that items accepts.
     */
    @Override public boolean canUse() { return false; }
}
