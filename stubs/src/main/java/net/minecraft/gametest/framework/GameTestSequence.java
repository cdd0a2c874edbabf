// Stand-in for Minecraft's GameTestSequence: steps of a game test, run one after another over the ticks.
package net.minecraft.gametest.framework;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Steps that run in order, each from the tick its step before ended: idle a number of ticks, run once,
 * or wait until a check passes. A step that throws fails the test, except a waiting check, which is tried
 * again each tick until the test times out.
 */
public class GameTestSequence {
    private final GameTestInfo test;
    private final Deque<Step> steps = new ArrayDeque<>();
    private long stepStart;

    GameTestSequence(GameTestInfo test) {
        this.test = test;
        this.stepStart = test.getTick();
    }

    private record Step(long delay, Runnable action, boolean waits) {
    }

    public GameTestSequence thenIdle(int ticks) {
        steps.add(new Step(ticks, () -> { }, false));
        return this;
    }

    public GameTestSequence thenExecute(Runnable action) {
        steps.add(new Step(0, action, false));
        return this;
    }

    public GameTestSequence thenExecuteAfter(int ticks, Runnable action) {
        steps.add(new Step(ticks, action, false));
        return this;
    }

    public GameTestSequence thenWaitUntil(Runnable check) {
        steps.add(new Step(0, check, true));
        return this;
    }

    public void thenSucceed() {
        steps.add(new Step(0, test::succeed, false));
    }

    /** Runs the steps that are due at this tick; true when none is left. */
    boolean tick() {
        while (!steps.isEmpty() && !test.isDone()) {
            Step step = steps.peek();
            if (test.getTick() - stepStart < step.delay()) return false;
            if (step.waits()) {
                try {
                    step.action().run();
                } catch (GameTestException e) {
                    test.setWaitingFor(e);
                    return false;
                }
            } else {
                step.action().run();
            }
            steps.poll();
            stepStart = test.getTick();
        }
        return steps.isEmpty();
    }
}
