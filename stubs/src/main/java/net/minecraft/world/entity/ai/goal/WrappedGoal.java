// Stand-in for Minecraft's WrappedGoal: only the members that the mod calls.
package net.minecraft.world.entity.ai.goal;

/** A goal in a selector, with its priority and whether it runs. */
public class WrappedGoal extends Goal {
    private final Goal goal;
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
        // Flags are read from the goal once here. Minecraft's WrappedGoal asks the wrapped goal
        // for them on each call.
        setFlags(goal.getFlags());
    }

    public boolean canBeReplacedBy(WrappedGoal other) { return isInterruptable() && other.getPriority() < priority; }
    @Override public boolean canUse() { return goal.canUse(); }
    @Override public boolean canContinueToUse() { return goal.canContinueToUse(); }
    @Override public boolean isInterruptable() { return goal.isInterruptable(); }

    @Override public void start() {
        if (!isRunning) {
            isRunning = true;
            goal.start();
        }
    }

    @Override public void stop() {
        if (isRunning) {
            isRunning = false;
            goal.stop();
        }
    }

    @Override public boolean requiresUpdateEveryTick() { return goal.requiresUpdateEveryTick(); }
    @Override public void tick() { goal.tick(); }
    public boolean isRunning() { return isRunning; }
    public int getPriority() { return priority; }
    public Goal getGoal() { return goal; }
}
