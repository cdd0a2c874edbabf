// Stand-in for Minecraft's GameTestInfo: one run of one game test in its own area of the level.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The state of a running game test: its area (origin, size, rotation), the ticks since it started, the
 * work it scheduled, and how it ended (passed, failed with a reason, or timed out).
 */
public class GameTestInfo {
    private final StandInGameTests.TestFunction function;
    private final ServerLevel level;
    private final BlockPos origin;
    private final Vec3i size;
    private long tick;
    private boolean done;
    private Throwable error;
    private GameTestException waitingFor;
    private final List<Runnable> eachTick = new ArrayList<>();
    private final List<Delayed> delayed = new ArrayList<>();
    private final List<Runnable> succeedWhen = new ArrayList<>();
    private final List<GameTestSequence> sequences = new ArrayList<>();
    final List<ServerPlayer> mockPlayers = new ArrayList<>();

    private record Delayed(long at, Runnable action) {
    }

    GameTestInfo(StandInGameTests.TestFunction function, ServerLevel level, BlockPos origin, Vec3i size) {
        this.function = function;
        this.level = level;
        this.origin = origin;
        this.size = size;
    }

    public String getTestName() {
        return function.name();
    }

    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getOrigin() {
        return origin;
    }

    public Vec3i getSize() {
        return size;
    }

    public int getRotationSteps() {
        return function.rotationSteps();
    }

    public long getTick() {
        return tick;
    }

    public boolean isDone() {
        return done;
    }

    public boolean hasSucceeded() {
        return done && error == null;
    }

    public Throwable getError() {
        return error;
    }

    public void succeed() {
        if (!done) done = true;
    }

    public void fail(Throwable why) {
        if (!done) {
            done = true;
            error = why;
        }
    }

    void setWaitingFor(GameTestException e) {
        waitingFor = e;
    }

    void onEachTick(Runnable r) {
        eachTick.add(r);
    }

    void runAfterDelay(long ticks, Runnable r) {
        delayed.add(new Delayed(tick + ticks, r));
    }

    void succeedWhen(Runnable check) {
        succeedWhen.add(check);
    }

    GameTestSequence startSequence() {
        GameTestSequence s = new GameTestSequence(this);
        sequences.add(s);
        return s;
    }

    /** Calls the test's method with its helper; what it throws fails the test. */
    void start(Consumer<GameTestHelper> method) {
        run(() -> method.accept(new GameTestHelper(this)));
    }

    /** One tick of the test, after the server's tick: its scheduled work, its checks, its time-out. */
    void tick() {
        if (done) return;
        tick++;
        for (Runnable r : List.copyOf(eachTick)) {
            if (!run(r)) return;
        }
        for (Iterator<Delayed> it = new ArrayList<>(delayed).iterator(); it.hasNext() && !done;) {
            Delayed d = it.next();
            if (d.at() <= tick) {
                delayed.remove(d);
                if (!run(d.action())) return;
            }
        }
        for (GameTestSequence s : List.copyOf(sequences)) {
            if (done) return;
            final boolean[] finished = {false};
            if (!run(() -> finished[0] = s.tick())) return;
            if (finished[0]) sequences.remove(s);
        }
        for (Runnable check : List.copyOf(succeedWhen)) {
            if (done) return;
            try {
                check.run();
                succeed();
            } catch (GameTestException e) {
                waitingFor = e;
            } catch (Throwable t) {
                fail(t);
            }
        }
        if (!done && tick >= function.timeoutTicks()) {
            fail(waitingFor != null ? waitingFor
                    : new GameTestTimeoutException("Didn't succeed or fail within " + function.timeoutTicks() + " ticks"));
        }
    }

    /** Runs a piece of the test; false (and the test failed) when it threw. */
    private boolean run(Runnable r) {
        try {
            r.run();
            return true;
        } catch (Throwable t) {
            fail(t);
            return false;
        }
    }
}
