// Stand-in for Minecraft's TickTask: only the members that the mod calls.
package net.minecraft.server;

/** A job for the server to run at a given tick. */
public class TickTask implements Runnable {
    private final int tick;
    private final Runnable runnable;

    public TickTask(int tick, Runnable runnable) {
        this.tick = tick;
        this.runnable = runnable;
    }

    public int getTick() { return tick; }

    @Override
    public void run() { runnable.run(); }
}
