// Stand-in for Minecraft's ServerClockManager: only the members that the mod calls.
package net.minecraft.world.clock;

/** Keeps the total ticks of each world clock. */
public class ServerClockManager {
    private final java.util.Map<Object, Long> ticks = new java.util.HashMap<>();

    private static Object key(net.minecraft.core.Holder<WorldClock> clock) {
        return clock.unwrapKey().<Object>map(k -> k).orElse(clock);
    }

    public long getTotalTicks(net.minecraft.core.Holder<WorldClock> clock) {
        return ticks.getOrDefault(key(clock), 0L);
    }

    public void setTotalTicks(net.minecraft.core.Holder<WorldClock> clock, long total) {
        ticks.put(key(clock), total);
    }
}
