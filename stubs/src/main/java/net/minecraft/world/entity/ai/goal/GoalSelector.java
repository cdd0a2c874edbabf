// Stand-in for Minecraft's GoalSelector: a mob's goals by priority; each tick it stops, starts and ticks them.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();
    private final EnumSet<Goal.Flag> disabledFlags = EnumSet.noneOf(Goal.Flag.class);

    public void addGoal(int priority, Goal goal) {
        availableGoals.add(new WrappedGoal(priority, goal));
    }

    public void removeAllGoals(Predicate<Goal> filter) {
        availableGoals.removeIf(w -> {
            if (!filter.test(w.getGoal())) return false;
            w.stop();
            return true;
        });
    }

    public void removeGoal(Goal goal) {
        removeAllGoals(g -> g == goal);
    }

    public Set<WrappedGoal> getAvailableGoals() { return availableGoals; }

    public void disableControlFlag(Goal.Flag f) { disabledFlags.add(f); }
    public void enableControlFlag(Goal.Flag f) { disabledFlags.remove(f); }
    public void setControlFlag(Goal.Flag f, boolean on) { if (on) enableControlFlag(f); else disableControlFlag(f); }

    private boolean blocked(WrappedGoal w) {
        for (Goal.Flag f : w.getFlags()) if (disabledFlags.contains(f)) return true;
        return false;
    }

    /** Stops what may not go on, starts what may begin (one goal per flag, lower priority number first), ticks what runs. */
    public void tick() {
        for (WrappedGoal w : availableGoals) {
            if (w.isRunning() && (blocked(w) || !w.canContinueToUse())) w.stop();
        }
        java.util.List<WrappedGoal> sorted = new java.util.ArrayList<>(availableGoals);
        sorted.sort(java.util.Comparator.comparingInt(WrappedGoal::getPriority));
        for (WrappedGoal w : sorted) {
            if (w.isRunning() || blocked(w)) continue;
            boolean vrij = true;
            for (WrappedGoal o : sorted) {
                if (o != w && o.isRunning() && !java.util.Collections.disjoint(o.getFlags(), w.getFlags()) && !o.canBeReplacedBy(w)) {
                    vrij = false;
                    break;
                }
            }
            if (vrij && w.canUse()) {
                for (WrappedGoal o : sorted) {
                    if (o != w && o.isRunning() && !java.util.Collections.disjoint(o.getFlags(), w.getFlags())) o.stop();
                }
                w.start();
            }
        }
        for (WrappedGoal w : availableGoals) if (w.isRunning()) w.tick();
    }
}
